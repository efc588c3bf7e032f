// Stand-in of the platform's list control ("billlistap"): the rows shown and their cells, the selection
// and focused row, the filter and order set on it, the hyperlink listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.FormView;
import kd.bos.standin.ListFormView;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class BillList extends Control {
    private final String entityId;
    private QFilter filter;
    private String orderBy;
    private String entryKey;
    private DynamicObjectCollection rows = new DynamicObjectCollection();
    private List<Map<String, Object>> cells = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();
    private final List<Object> loose = new ArrayList<>();
    private int focus = -1;
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public BillList(String key, IFormView view, String entityId) {
        super(key, view);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * Unlike the platform's list, which reloads its data, this stub only prints, and rebinds rows
     * when the view is a ListFormView.
     */
    public void refresh() {
        ((FormView) view).print("list refresh");
        if (view instanceof ListFormView) {
            ((ListFormView) view).bind(this);
        }
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        if (!hyperLinkListeners.contains(listener)) {
            hyperLinkListeners.add(listener);
        }
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    /** The rows shown, their cells (column key -> shown value) and the entry they are rows of (or null). */
    public void setData(DynamicObjectCollection rows, List<Map<String, Object>> cells, String entryKey) {
        List<Object> keep = new ArrayList<>();
        for (int i : selected) {
            keep.add(pk(i));
        }
        Object focusPk = focus >= 0 ? pk(focus) : null;
        this.rows = rows;
        this.cells = cells;
        this.entryKey = entryKey;
        select(keep);
        focus = focusPk == null ? -1 : indexOf(focusPk);
    }

    public DynamicObjectCollection getData() {
        return rows;
    }

    public List<Map<String, Object>> getCells() {
        return cells;
    }

    public Object pk(int row) {
        return rows.get(row).getPkValue();
    }

    private int indexOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (Query.equal(pk(i), pk)) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the first row of each pk given (a pk not shown is selected as it is); the last row gets the focus. */
    public void select(List<Object> pks) {
        selected.clear();
        loose.clear();
        for (Object pk : pks) {
            int i = indexOf(pk);
            if (i >= 0 && !selected.contains(i)) {
                selected.add(i);
                focus = i;
            } else if (i < 0) {
                loose.add(Store.key(pk));
            }
        }
    }

    public void setFocus(int row) {
        focus = row;
    }

    public void clearSelection() {
        selected.clear();
        loose.clear();
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i : selected) {
            c.add(row(i));
        }
        for (Object pk : loose) {
            c.add(row(pk, -1, null));
        }
        return c;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            c.add(row(i));
        }
        return c;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focus >= 0 && focus < rows.size() ? row(focus) : null;
    }

    public Object getFocusRowPkId() {
        return focus >= 0 && focus < rows.size() ? pk(focus) : null;
    }

    public void setCellFieldValue(String fieldKey, int rowKey, Object value) {
        cells.get(rowKey).put(fieldKey, value);
    }

    private ListSelectedRow row(int i) {
        DynamicObject d = rows.get(i);
        return row(d.getPkValue(), i, entryKey == null ? null : d.get(entryKey + ".id"));
    }

    private ListSelectedRow row(Object pk, int i, Object entryPk) {
        ListSelectedRow r = new ListSelectedRow(pk);
        r.setRowKey(i);
        if (entryKey != null) {
            r.setEntryPrimaryKeyValue(entryPk);
        }
        DynamicObject bill = Store.load(entityId, pk);
        if (bill != null) {
            r.setNumber(bill.getString("number"));
            String org = bill.getDataEntityType().getProperty("createorg") != null ? "createorg" : "org";
            if (bill.getDataEntityType().getProperty(org) != null) {
                r.setMainOrgId(bill.getLong(org + "_id"));
            }
        }
        return r;
    }
}
