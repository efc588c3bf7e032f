// Stand-in of the platform's data row: values by property name, references held as rows of their entity.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("dynamic") : type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The raw values, in the order they were set (the stand-in's own access). */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperty(name) != null;
    }

    public Object getPkValue() {
        Object pk = values.get(type.getPrimaryKeyName());
        return pk == null ? 0L : pk;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty prop = type.getProperty(name);
        if (prop instanceof EntryProp || prop instanceof MulBasedataProp) {
            DynamicObjectType itemType = prop instanceof EntryProp ? ((EntryProp) prop).getDynamicCollectionItemPropertyType()
                    : ((MulBasedataProp) prop).getItemType();
            DynamicObjectCollection rows = new DynamicObjectCollection(itemType);
            values.put(name, rows);
            return rows;
        }
        if (prop instanceof FieldProp && !(prop instanceof BasedataProp)) {
            return ((FieldProp) prop).getDefValue();
        }
        if (prop == null && name.endsWith("_id")) {
            Object ref = get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            if (type.getProperty(name.substring(0, name.length() - 3)) != null) {
                return ref == null ? 0L : ref;
            }
        }
        int dot = name.indexOf('.');
        if (prop == null && dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        IDataEntityProperty prop = type.getProperty(name);
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = Store.reference(((BasedataProp) prop).entityFor(this), value);
        } else if (prop == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Query.bool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(null);
        if (v == null) {
            values.put(name, rows);
        }
        return rows;
    }

    static long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        return Long.parseLong(v.toString().trim());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
