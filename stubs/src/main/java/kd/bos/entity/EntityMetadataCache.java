// Stand-in of the platform's metadata cache: entity types and operations from metadata/*.json (see kd.bos.standin.Meta).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.standin.Meta;
import kd.bos.standin.Session;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String number) {
        return Meta.entityType(number);
    }

    /** The operations of a form: maps with key, type and name (by language). */
    public static List<Map<String, Object>> getDataEntityOperate(String number) {
        List<Map<String, Object>> ops = new ArrayList<>();
        JSONObject form = Meta.form(number);
        JSONObject defined = form == null ? null : form.getJSONObject("operations");
        if (defined != null) {
            for (String key : defined.keySet()) {
                JSONObject op = defined.getJSONObject(key);
                Map<String, Object> m = new HashMap<>();
                m.put("key", key);
                m.put("type", op.getString("type") == null ? key : op.getString("type"));
                if (op.getString("name") != null) {
                    Map<String, String> name = new HashMap<>();
                    name.put(Session.lang(), op.getString("name"));
                    m.put("name", name);
                }
                ops.add(m);
            }
        }
        return ops;
    }

    public static Map<String, Object> getDataEntityOperate(String number, String key) {
        for (Map<String, Object> op : getDataEntityOperate(number)) {
            if (key.equals(op.get("key"))) {
                return op;
            }
        }
        return null;
    }
}
