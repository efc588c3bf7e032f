// Stand-in of the platform's ORM: new rows of an entity and counts over the in-memory Store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Meta;
import kd.bos.standin.Query;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(Meta.entityType(entityName));
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return Query.rows(entityName, filters, null).size();
    }
}
