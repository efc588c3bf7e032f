// Stand-in of the bd app's profit centre service: profit centres are the store rows of bd_profitcenter (org, enable).
package kd.bos.standin.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class ProfitCenterService {
    /** The enabled profit centres of each org that has any, by org. */
    public Map<Long, List<Long>> getProfitCenterIdsByOrg(Collection<Long> orgIds) {
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (DynamicObject row : Store.all("bd_profitcenter")) {
            long org = row.getLong("org");
            if (orgIds.contains(org) && (row.get("enable") == null || row.getBoolean("enable"))) {
                result.computeIfAbsent(org, k -> new ArrayList<>()).add(row.getLong("id"));
            }
        }
        return result;
    }
}
