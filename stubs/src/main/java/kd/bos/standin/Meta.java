// Stand-in machinery: the metadata registry. One JSON file per form or entity, metadata/<number>.json
// on the class path; entity types are built from its "fields" and "entries".
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextProp;

/**
 * Reads each form's JSON once and caches it by number, caching null when no file exists, and
 * builds one MainEntityType per entity the first time it is asked for; both caches are guarded by
 * the class lock that form and entityType hold.
 */
public final class Meta {
    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Meta() {
    }

    /** The metadata of a form or entity, or null when there is none. */
    public static synchronized JSONObject form(String number) {
        if (number == null) {
            return null;
        }
        if (!FORMS.containsKey(number)) {
            FORMS.put(number, read("metadata/" + number + ".json"));
        }
        return FORMS.get(number);
    }

    public static boolean exists(String number) {
        return form(number) != null;
    }

    /** The entity a form edits or lists: its "entity" key, else the form itself. */
    public static String entityOf(String number) {
        JSONObject f = form(number);
        return f != null && f.getString("entity") != null ? f.getString("entity") : number;
    }

    public static String kind(String number) {
        JSONObject f = form(number);
        return f == null ? null : f.getString("kind");
    }

    public static List<String> strings(JSONObject f, String key) {
        List<String> list = new ArrayList<>();
        JSONArray a = f == null ? null : f.getJSONArray(key);
        if (a != null) {
            for (Object o : a) {
                list.add(String.valueOf(o));
            }
        }
        return list;
    }

    public static synchronized MainEntityType entityType(String number) {
        String entity = entityOf(number);
        MainEntityType t = TYPES.get(entity);
        if (t == null) {
            t = type(entity, form(entity));
            TYPES.put(entity, t);
        }
        return t;
    }

    static JSONObject read(String path) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            // OrderedField keeps the JSON key order, so fields and entries are added to a type in
            // the order the file lists them.
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    /** A type (not cached) of the fields and entries of a metadata object, e.g. a list form's own fields. */
    public static MainEntityType type(String number, JSONObject f) {
        MainEntityType t = new MainEntityType(number);
        JSONObject meta = f == null ? new JSONObject() : f;
        t.setAppId(meta.getString("app"));
        t.setDisplayName(locale(meta.get("name") == null ? number : meta.get("name")));
        addFields(t, meta.getJSONObject("fields"));
        JSONObject entries = meta.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                DynamicObjectType item = new DynamicObjectType(key);
                addField(item, "seq", "integer");
                addFields(item, entries.getJSONObject(key).getJSONObject("fields"));
                EntryProp p = new EntryProp();
                p.setName(key);
                p.setFieldType("entry");
                p.setItemType(item);
                p.setParent(t);
                t.addProperty(p);
            }
        }
        return t;
    }

    /** A name: a text, or one text per language ({"zh_CN": .., "en_US": ..}). */
    private static LocaleString locale(Object name) {
        if (name instanceof Map) {
            LocaleString l = new LocaleString();
            ((Map<?, ?>) name).forEach((k, v) -> l.put(String.valueOf(k), String.valueOf(v)));
            return l;
        }
        return new LocaleString(String.valueOf(name));
    }

    private static void addFields(DynamicObjectType t, JSONObject fields) {
        if (t.getProperty("id") == null) {
            addField(t, "id", "long");
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            addField(t, e.getKey(), e.getValue());
        }
    }

    private static void addField(DynamicObjectType t, String key, Object spec) {
        JSONObject s = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        // A spec is either a bare type string or an object; with "type:entity", for example
        // "basedata:bos_org", the part after the colon becomes the referenced entity and overrides
        // any "entity" key.
        String type = spec instanceof String ? (String) spec : s.getString("type");
        String entity = s.getString("entity");
        if (type != null && type.contains(":")) {
            entity = type.substring(type.indexOf(':') + 1);
            type = type.substring(0, type.indexOf(':'));
        }
        type = type == null ? "text" : type;
        FieldProp p;
        switch (type) {
            case "boolean":
                p = new BooleanProp();
                break;
            case "integer":
            case "long":
                p = new IntegerProp();
                p.setDefValue("long".equals(type) ? (Object) 0L : (Object) 0);
                break;
            case "decimal":
                p = new DecimalProp();
                break;
            case "qty":
                p = new QtyProp();
                ((QtyProp) p).setRelatedUnit(s.getString("unit"));
                break;
            case "date":
                p = new DateProp();
                break;
            case "combo":
            case "mulcombo":
                p = "combo".equals(type) ? new ComboProp() : new MulComboProp();
                JSONObject items = s.getJSONObject("items");
                if (items != null) {
                    for (String v : items.keySet()) {
                        ((ComboProp) p).getComboItems().add(new ValueMapItem(v, new LocaleString(items.getString(v))));
                    }
                }
                break;
            case "basedata":
            case "org":
            case "assistant":
            case "user":
                BasedataProp b = "org".equals(type) ? new OrgProp() : "assistant".equals(type) ? new AssistantProp() : new BasedataProp();
                b.setBaseEntityId(entity != null ? entity : "org".equals(type) ? "bos_org"
                        : "user".equals(type) ? "bos_user" : "bos_assistantdata_detail");
                if (s.getString("display") != null) {
                    b.setDisplayProp(s.getString("display"));
                }
                b.setTypeField(s.getString("typefield"));
                if (b instanceof OrgProp) {
                    ((OrgProp) b).setOrgFunc(s.getString("orgFunc"));
                } else if (b instanceof AssistantProp) {
                    ((AssistantProp) b).setAsstTypeId(s.getString("group"));
                }
                p = b;
                break;
            case "mulbasedata":
                MulBasedataProp m = new MulBasedataProp();
                m.setBaseEntityId(entity);
                DynamicObjectType item = new DynamicObjectType(key);
                addField(item, "id", "long");
                addField(item, "fbasedataid", "basedata:" + entity);
                m.setItemType(item);
                p = m;
                break;
            default:
                p = new TextProp();
        }
        p.setName(key);
        p.setFieldType(type);
        p.setParent(t);
        if (s.get("name") != null) {
            p.setDisplayName(locale(s.get("name")));
        }
        if (s.containsKey("default")) {
            p.setDefValue(s.get("default"));
        }
        t.addProperty(p);
    }
}
