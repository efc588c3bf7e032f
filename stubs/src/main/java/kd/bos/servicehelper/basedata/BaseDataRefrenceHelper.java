// Stand-in of the platform's base data reference helper. A record is referenced by every store row
// (of any entity holding rows in the run) whose base data field, entry field or multi-select field
// points to it, and by the entities that settings list for it:
//   "references": {"<entity>": {"<pk>": ["<referencing entity>", ...]}}
// getAllRefs gives one key per referencing entity.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.standin.Session;
import kd.bos.standin.Store;

public final class BaseDataRefrenceHelper {
    private BaseDataRefrenceHelper() {
    }

    public static List<BaseDataRefenceKey> getAllRefs(String entity, Object pk) {
        Map<String, BaseDataRefenceKey> refs = new LinkedHashMap<>();
        JSONObject listed = Session.settingObject("references").getJSONObject(entity);
        JSONArray names = listed == null ? null : listed.getJSONArray(String.valueOf(Store.key(pk)));
        if (names != null) {
            names.forEach(n -> refs.put(String.valueOf(n), new BaseDataRefenceKey(String.valueOf(n))));
        }
        for (String other : Store.entities()) {
            for (DynamicObject row : Store.all(other)) {
                if (!refs.containsKey(other) && refers(row, entity, Store.key(pk))) {
                    refs.put(other, new BaseDataRefenceKey(other));
                }
            }
        }
        return new ArrayList<>(refs.values());
    }

    public static boolean isRefrenced(String entity, Object pk) {
        return !getAllRefs(entity, pk).isEmpty();
    }

    /** Whether a field of the row (or of its entry rows) points to the record. */
    private static boolean refers(DynamicObject row, String entity, Object key) {
        for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
            Object v = row.values().get(p.getName());
            if (p instanceof BasedataProp && entity.equals(((BasedataProp) p).getBaseEntityId())
                    && v instanceof DynamicObject && key.equals(Store.key(((DynamicObject) v).getPkValue()))) {
                return true;
            }
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    if (refers(r, entity, key)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
