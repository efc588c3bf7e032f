// Stand-in of the platform's query service: flat rows (one per entry row when entry fields are
// selected) from the in-memory Store; a reference gives its id, column names are the aliases.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        Query.Table t = Query.select(entityName, selectFields, filters, orderBys, top);
        DynamicObjectType type = new DynamicObjectType(entityName);
        for (String name : t.names) {
            if (type.getProperty(name) == null) {
                FieldProp p = new FieldProp();
                p.setName(name);
                p.setParent(type);
                type.addProperty(p);
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (Object[] r : t.rows) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < r.length; i++) {
                row.values().put(t.names.get(i), r[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject row : Query.rows(entityName, filters, orderBys)) {
            if (top < 0 || pks.size() < top) {
                pks.add(row.getPkValue());
            }
        }
        return pks;
    }

    public static boolean exists(String entityName, Object pk) {
        return Store.exists(entityName, pk);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.rows(entityName, filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /**
     * In this stub the algoKey argument is ignored and the rows are already read from the
     * in-memory store; the platform's helper uses the key to label the query's data set.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        Query.Table t = Query.select(entityName, selectFields, filters, orderBys, top);
        return new DataSet(t.names, t.rows);
    }
}
