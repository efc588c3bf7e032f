// Stand-in machinery: the data model of a form. It holds one data row of the form's entity type
// (header fields, entries with a current row each) and fires propertyChanged/afterAddRow on the
// plug-ins of its view.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;

public class FormModel extends AbstractFormDataModel {
    protected final FormView view;
    protected final MainEntityType type;
    protected DynamicObject data;
    protected final Map<String, Integer> currentRows = new HashMap<>();
    protected int initLevel;
    protected boolean dataChanged;

    public FormModel(FormView view, MainEntityType type) {
        this.view = view;
        this.type = type;
        this.data = new DynamicObject(type);
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * In this stub the includeEntry flag is ignored and the row always carries its entry rows,
     * while the platform's model loads entry data only when the flag asks for it.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** A new row of the type with each field's default value ("currentorg"/"currentuser": the session's org/user, "now"). */
    public static DynamicObject newRow(DynamicObjectType type) {
        DynamicObject row = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                row.get(p.getName());
            } else if (p instanceof FieldProp && ((FieldProp) p).getDefValue() != null && !"id".equals(p.getName())) {
                Object d = ((FieldProp) p).getDefValue();
                row.set(p.getName(), convert(p, "currentorg".equals(d) ? (Object) Session.orgId()
                        : "currentuser".equals(d) ? (Object) Session.userId() : "now".equals(d) ? new java.util.Date() : d));
            }
        }
        return row;
    }

    public Object createNewData() {
        data = newRow(type);
        currentRows.clear();
        dataChanged = false;
        return data;
    }

    @Override
    public Object createNewData(Object dataEntity) {
        data = dataEntity instanceof DynamicObject ? (DynamicObject) dataEntity : newRow(type);
        currentRows.clear();
        return data;
    }

    /** Loads the stored row of the pk; false when the store has none. */
    public boolean load(Object pk) {
        DynamicObject row = Store.load(type.getName(), pk);
        if (row == null) {
            return false;
        }
        data = row;
        currentRows.clear();
        dataChanged = false;
        return true;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    public boolean isInit() {
        return initLevel > 0;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    /** The entry a field belongs to, or null for a header field. */
    protected String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && ((EntryProp) p).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** The row holding a field: the header, or the entry row (the current row when row < 0); null when absent. */
    protected DynamicObject rowOf(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int i = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return i >= 0 && i < rows.size() ? rows.get(i) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject r = rowOf(key, row);
        return r == null ? null : r.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        IDataEntityProperty p = getProperty(key);
        String entry = entryOf(key);
        int index = entry == null ? 0 : row < 0 ? getEntryCurrentRowIndex(entry) : row;
        DynamicObject r = rowOf(key, row);
        if (r == null) {
            return;
        }
        Object old = r.get(key);
        Object value2 = convert(p, value);
        if (p instanceof MulBasedataProp) {
            value2 = mulValue((MulBasedataProp) p, value2);
        }
        if (same(old, value2)) {
            return;
        }
        boolean fire = !isInit() && p != null;
        ChangeData[] changes = {new ChangeData(index, old, null)};
        if (fire) {
            PropertyChangedArgs before = new PropertyChangedArgs(p, changes);
            Host.fire(view, pl -> pl.beforePropertyChanged(before));
        }
        r.set(key, value2);
        if (!isInit()) {
            dataChanged = true;
        }
        if (fire) {
            PropertyChangedArgs args = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(index, old, r.get(key))});
            Host.fire(view, pl -> pl.propertyChanged(args));
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject || b instanceof DynamicObject) {
            return a instanceof DynamicObject && b instanceof DynamicObject
                    && Objects.equals(Store.key(((DynamicObject) a).getPkValue()), Store.key(((DynamicObject) b).getPkValue()));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObjectCollection || b instanceof DynamicObjectCollection) {
            return a == b;
        }
        return Objects.equals(a, b);
    }

    /** A value of the property's type: numbers as BigDecimal for decimals, texts as dates, pks kept for references. */
    public static Object convert(IDataEntityProperty p, Object v) {
        if (v == null || p == null) {
            return v;
        }
        if (p instanceof DecimalProp && !(v instanceof BigDecimal) && !"".equals(v)) {
            return new BigDecimal(v.toString());
        }
        if (p instanceof DateProp) {
            return Store.toDate(v);
        }
        if (p instanceof BooleanProp && !(v instanceof Boolean)) {
            return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (p instanceof ComboProp && !(v instanceof String)) {
            return v.toString();
        }
        if (p instanceof IntegerProp && (v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+"))) {
            long n = v instanceof Number ? ((Number) v).longValue() : Long.parseLong((String) v);
            return "integer".equals(((IntegerProp) p).getFieldType()) ? (Object) (int) n : (Object) n;
        }
        if (p instanceof TextProp && !(v instanceof String) && !(v instanceof LocaleString)) {
            return v.toString();
        }
        if (p instanceof BasedataProp && !(v instanceof DynamicObject)) {
            return Store.key(v);
        }
        return v;
    }

    private static Object mulValue(MulBasedataProp p, Object v) {
        DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
        Collection<?> items = v instanceof Collection ? (Collection<?>) v
                : v instanceof Object[] ? java.util.Arrays.asList((Object[]) v) : java.util.Collections.singletonList(v);
        for (Object item : items) {
            if (item == null) {
                continue;
            }
            DynamicObject r = new DynamicObject(p.getItemType());
            Object ref = item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType() == p.getItemType()
                    ? ((DynamicObject) item).get("fbasedataid") : item;
            r.set("fbasedataid", ref);
            rows.add(r);
        }
        return rows;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    public int getEntryCurrentRowIndex(String entry) {
        Integer i = currentRows.get(entry);
        return i == null ? (getEntryRowCount(entry) > 0 ? 0 : -1) : i;
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public int createNewEntryRow(String entry) {
        int row = addRow(entry);
        afterAddRow(entry, new int[] {row});
        return row;
    }

    private int addRow(String entry) {
        EntryProp p = (EntryProp) type.getProperty(entry);
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject r = newRow(p.getDynamicCollectionItemPropertyType());
        if (r.getDataEntityType().getProperty("seq") != null) {
            r.set("seq", rows.size() + 1);
        }
        rows.add(r);
        currentRows.put(entry, rows.size() - 1);
        if (!isInit()) {
            dataChanged = true;
        }
        return rows.size() - 1;
    }

    /** Fires afterAddRow for the rows (not in init mode). */
    public void afterAddRow(String entry, int[] rowIndexes) {
        if (isInit()) {
            return;
        }
        RowDataEntity[] added = new RowDataEntity[rowIndexes.length];
        for (int i = 0; i < rowIndexes.length; i++) {
            added[i] = new RowDataEntity(rowIndexes[i]);
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs((EntryProp) type.getProperty(entry), added);
        Host.fire(view, pl -> pl.afterAddRow(args));
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] added = new int[setter.getCount()];
        for (int i = 0; i < setter.getCount(); i++) {
            added[i] = addRow(entry);
            DynamicObject r = getEntryEntity(entry).get(added[i]);
            for (String f : setter.getFields()) {
                IDataEntityProperty p = r.getDataEntityType().getProperty(f);
                Object v = convert(p, setter.getValue(f, i));
                r.set(f, p instanceof MulBasedataProp ? mulValue((MulBasedataProp) p, v) : v);
            }
        }
        afterAddRow(entry, added);
        return added;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
        if (!isInit()) {
            dataChanged = true;
        }
    }

    /**
     * No beforeDeleteRow or afterDeleteRow event reaches the view's plug-ins here, while the
     * platform's model raises both when it deletes an entry row.
     */
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            currentRows.put(entry, Math.min(row, rows.size() - 1));
            if (!isInit()) {
                dataChanged = true;
            }
        }
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        DynamicObjectType t = rows.getDynamicObjectType() != null ? rows.getDynamicObjectType() : rows.get(0).getDataEntityType();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp && (((EntryProp) p).getDynamicCollectionItemPropertyType() == t || p.getName().equals(t.getName()))) {
                DynamicObjectCollection own = getEntryEntity(p.getName());
                if (own != rows) {
                    own.clear();
                    own.addAll(rows);
                }
            }
        }
    }
}
