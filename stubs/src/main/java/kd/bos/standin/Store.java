// Stand-in machinery: the in-memory store of data rows per entity number. Preset rows come from
// data/<entity>.json on the class path, the rest from the scenario. Rows are kept with references
// as primary keys; every read hands out a copy with the references resolved.
package kd.bos.standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public final class Store {
    /**
     * References are resolved at most three levels deep on a read, and past that a reference comes
     * back as a bare row holding only its pk.
     */
    private static final int DEPTH = 3;
    private static final Map<String, Map<Object, DynamicObject>> ROWS = new LinkedHashMap<>();
    private static final Map<String, Set<Object>> CHANGED = new LinkedHashMap<>();
    /**
     * Ids come from a counter that restarts at 100000 on each reset, so the same ids recur in
     * every run.
     */
    private static long nextId = 100000L;

    private Store() {
    }

    public static void reset() {
        ROWS.clear();
        CHANGED.clear();
        nextId = 100000L;
    }

    /** The entities that hold rows in this run (tables touched so far). */
    public static Set<String> entities() {
        return new LinkedHashSet<>(ROWS.keySet());
    }

    public static long newId() {
        return nextId++;
    }

    private static Map<Object, DynamicObject> table(String entity) {
        Map<Object, DynamicObject> t = ROWS.get(entity);
        if (t == null) {
            t = new LinkedHashMap<>();
            ROWS.put(entity, t);
            JSONObject preset = Meta.read("data/" + entity + ".json");
            JSONArray rows = preset == null ? null : preset.getJSONArray("rows");
            if (rows != null) {
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = fromJson(Meta.entityType(entity), rows.getJSONObject(i));
                    t.put(key(row.getPkValue()), row);
                }
            }
        }
        return t;
    }

    /** Puts scenario rows (JSON objects, references by pk) into the store. */
    public static void put(String entity, JSONArray rows) {
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = fromJson(Meta.entityType(entity), rows.getJSONObject(i));
            if (DynamicObjectKey.isEmpty(row.getPkValue())) {
                row.set(row.getDataEntityType().getPrimaryKeyName(), newId());
            }
            table(entity).put(key(row.getPkValue()), row);
        }
    }

    public static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) pk);
        }
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        return pk;
    }

    public static boolean exists(String entity, Object pk) {
        return table(entity).containsKey(key(pk));
    }

    /** A resolved copy of the row, or null. */
    public static DynamicObject load(String entity, Object pk) {
        DynamicObject row = table(entity).get(key(pk));
        return row == null ? null : copy(row, DEPTH);
    }

    /** Resolved copies of every row of the entity, in store order. */
    public static List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            list.add(copy(row, DEPTH));
        }
        return list;
    }

    /** The row a reference points to: a resolved copy, or a bare row holding only the pk when the store has none. */
    public static DynamicObject reference(String entity, Object pk) {
        return reference(entity, pk, DEPTH);
    }

    private static DynamicObject reference(String entity, Object pk, int depth) {
        if (DynamicObjectKey.isEmpty(pk)) {
            return null;
        }
        DynamicObject row = table(entity).get(key(pk));
        if (row != null && depth > 0) {
            return copy(row, depth - 1);
        }
        DynamicObject bare = new DynamicObject(Meta.entityType(entity));
        bare.values().put(bare.getDataEntityType().getPrimaryKeyName(), key(pk));
        return bare;
    }

    private static DynamicObject copy(DynamicObject row, int depth) {
        DynamicObject c = new DynamicObject(row.getDataEntityType());
        for (Map.Entry<String, Object> e : row.values().entrySet()) {
            IDataEntityProperty p = row.getDataEntityType().getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof BasedataProp && v != null && !(v instanceof DynamicObject)) {
                v = reference(((BasedataProp) p).getBaseEntityId(), v, depth);
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType());
                for (DynamicObject r : src) {
                    rows.add(copy(r, depth));
                }
                v = rows;
            }
            c.values().put(e.getKey(), v);
        }
        return c;
    }

    /** Saves a row (new ids for the row and entry rows that have none) and returns its pk. */
    public static Object save(DynamicObject obj) {
        DynamicObjectType type = obj.getDataEntityType();
        if (DynamicObjectKey.isEmpty(obj.getPkValue())) {
            obj.set(type.getPrimaryKeyName(), newId());
        }
        String entity = type.getName();
        DynamicObject flat = normalize(obj);
        table(entity).put(key(obj.getPkValue()), flat);
        CHANGED.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(key(obj.getPkValue()));
        return obj.getPkValue();
    }

    public static boolean delete(String entity, Object pk) {
        CHANGED.computeIfAbsent(entity, k -> new LinkedHashSet<>()).add(key(pk));
        return table(entity).remove(key(pk)) != null;
    }

    private static DynamicObject normalize(DynamicObject obj) {
        DynamicObject flat = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                v = key(((DynamicObject) v).getPkValue());
            } else if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType());
                int seq = 1;
                for (DynamicObject r : src) {
                    if (DynamicObjectKey.isEmpty(r.getPkValue())) {
                        r.set(r.getDataEntityType().getPrimaryKeyName(), newId());
                    }
                    if (r.getDataEntityType().getProperty("seq") != null && r.getInt("seq") == 0) {
                        r.set("seq", seq);
                    }
                    seq++;
                    rows.add(normalize(r));
                }
                v = rows;
            }
            flat.values().put(e.getKey(), v);
        }
        return flat;
    }

    /** The rows changed in this run, as stored, per entity (deleted ones as null). */
    public static Map<String, Map<Object, DynamicObject>> changed() {
        Map<String, Map<Object, DynamicObject>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Set<Object>> e : CHANGED.entrySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (Object pk : e.getValue()) {
                rows.put(pk, table(e.getKey()).get(pk));
            }
            result.put(e.getKey(), rows);
        }
        return result;
    }

    /** Builds a row of the type from a scenario's JSON object. */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject row = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            row.values().put(e.getKey(), convert(p, e.getValue()));
        }
        return row;
    }

    private static Object convert(IDataEntityProperty p, Object v) {
        if (v == null) {
            return null;
        }
        if (p instanceof EntryProp) {
            DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            DynamicObjectCollection rows = new DynamicObjectCollection(item);
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.size(); i++) {
                DynamicObject r = fromJson(item, a.getJSONObject(i));
                if (DynamicObjectKey.isEmpty(r.getPkValue())) {
                    r.set("id", newId());
                }
                if (r.getInt("seq") == 0) {
                    r.set("seq", i + 1);
                }
                rows.add(r);
            }
            return rows;
        }
        if (p instanceof MulBasedataProp) {
            DynamicObjectType item = ((MulBasedataProp) p).getItemType();
            DynamicObjectCollection rows = new DynamicObjectCollection(item);
            for (Object pk : (JSONArray) v) {
                DynamicObject r = new DynamicObject(item);
                r.values().put("id", newId());
                r.values().put("fbasedataid", key(pk));
                rows.add(r);
            }
            return rows;
        }
        if (p instanceof BasedataProp) {
            return key(v);
        }
        if (p instanceof DecimalProp) {
            return new BigDecimal(v.toString());
        }
        if (p instanceof BooleanProp) {
            return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equals(v.toString());
        }
        if (p instanceof IntegerProp && v instanceof Number) {
            return "id".equals(p.getName()) || v instanceof Long ? (Object) ((Number) v).longValue() : (Object) ((Number) v).intValue();
        }
        if (p instanceof DateProp) {
            return toDate(v);
        }
        if (p instanceof TextProp && v instanceof JSONObject) {
            LocaleString s = new LocaleString();
            for (String lang : ((JSONObject) v).keySet()) {
                s.put(lang, ((JSONObject) v).getString(lang));
            }
            return s;
        }
        if (p == null && v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** Empty primary keys: null, 0, "" and "0". */
    public static final class DynamicObjectKey {
        private DynamicObjectKey() {
        }

        public static boolean isEmpty(Object pk) {
            return pk == null || "".equals(pk) || "0".equals(pk.toString())
                    || (pk instanceof Number && ((Number) pk).longValue() == 0L);
        }
    }
}
