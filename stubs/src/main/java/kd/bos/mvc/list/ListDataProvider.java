// Stand-in of the platform's list data provider: the rows of the listed entity that pass the list's
// filters, in its order, one per entry row when a column shows an entry field, with the columns' values.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;

public class ListDataProvider {
    private String entityId;
    private List<String> fields = Collections.emptyList();
    private List<QFilter> filters = Collections.emptyList();
    private String orderBy;

    /** Set by the list before it asks for data: the entity, the column keys, the filters and the order. */
    public void setQuery(String entityId, List<String> fields, List<QFilter> filters, String orderBy) {
        this.entityId = entityId;
        this.fields = fields;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType type = Meta.entityType(entityId);
        String entry = null;
        List<String> paths = new ArrayList<>();
        for (String f : fields) {
            String head = f.split("\\.")[0];
            IDataEntityProperty p = type.getProperty(head);
            IDataEntityProperty found = p == null ? type.findProperty(f) : null;
            if (found != null && found.getParent() != null && found.getParent() != type) {
                head = found.getParent().getName();
                f = head + "." + f;
                p = type.getProperty(head);
            }
            if (p instanceof EntryProp && entry == null) {
                entry = head;
            }
            paths.add(f);
        }
        DynamicObjectType rowType = new DynamicObjectType(entityId);
        addProp(rowType, type.getPrimaryKeyName());
        if (entry != null) {
            addProp(rowType, entry + ".id");
        }
        for (int i = 0; i < fields.size(); i++) {
            String head = fields.get(i).split("\\.")[0];
            if (!head.equals(fields.get(i)) && type.getProperty(head) instanceof BasedataProp) {
                addProp(rowType, head);
            }
            addProp(rowType, fields.get(i));
        }
        List<DynamicObject> list = new ArrayList<>();
        // This stub reads the matching rows through Query.rows and cuts the page out of the full
        // list in memory, whereas the platform's provider gets its rows by querying the database.
        // A limit of zero or less keeps every row from the start onward.
        for (DynamicObject obj : Query.rows(entityId, filters.toArray(new QFilter[0]), orderBy)) {
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null)
                    : new ArrayList<>(obj.getDynamicObjectCollection(entry));
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject er : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (IDataEntityProperty p : rowType.getProperties()) {
                    String path = p.getName();
                    int i = fields.indexOf(path);
                    row.values().put(path, value(obj, entry, er, i < 0 ? path : paths.get(i)));
                }
                list.add(row);
            }
        }
        int from = Math.min(Math.max(start, 0), list.size());
        int to = limit <= 0 ? list.size() : Math.min(from + limit, list.size());
        return new DynamicObjectCollection(rowType, list.subList(from, to));
    }

    private static Object value(DynamicObject obj, String entry, DynamicObject entryRow, String path) {
        if (entry != null && path.startsWith(entry + ".")) {
            return entryRow == null ? null : entryRow.get(path.substring(entry.length() + 1));
        }
        return obj.get(path);
    }

    private static void addProp(DynamicObjectType type, String name) {
        if (type.getProperty(name) == null) {
            FieldProp p = new FieldProp();
            p.setName(name);
            p.setParent(type);
            type.addProperty(p);
        }
    }
}
