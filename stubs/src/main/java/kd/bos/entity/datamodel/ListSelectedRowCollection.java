// Stand-in of the platform's selected list rows: a plain list of ListSelectedRow.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.standin.Store;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    /** The bills' pks, each once, in row order. */
    public Object[] getPrimaryKeyValues() {
        Map<Object, Object> pks = new LinkedHashMap<>();
        for (ListSelectedRow r : this) {
            pks.putIfAbsent(Store.key(r.getPrimaryKeyValue()), r.getPrimaryKeyValue());
        }
        return pks.values().toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            if (r.getEntryPrimaryKeyValue() != null) {
                pks.add(r.getEntryPrimaryKeyValue());
            }
        }
        return pks.toArray();
    }

    /** One row per bill (the first selected row of each). */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        Map<Object, ListSelectedRow> bills = new LinkedHashMap<>();
        for (ListSelectedRow r : this) {
            bills.putIfAbsent(Store.key(r.getPrimaryKeyValue()), r);
        }
        return new ListSelectedRowCollection(bills.values());
    }
}
