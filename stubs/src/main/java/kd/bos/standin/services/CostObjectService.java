// Stand-in of the cost app's cost object service: cost objects are the store rows of cad_costobject (project).
package kd.bos.standin.services;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class CostObjectService {
    /** The cost objects of each project that has any, by project. */
    public Map<Long, Set<Long>> getCostObjectByProject(Collection<Long> projectIds) {
        Map<Long, Set<Long>> result = new LinkedHashMap<>();
        for (DynamicObject row : Store.all("cad_costobject")) {
            long project = row.getLong("project");
            if (projectIds.contains(project)) {
                result.computeIfAbsent(project, k -> new LinkedHashSet<>()).add(row.getLong("id"));
            }
        }
        return result;
    }
}
