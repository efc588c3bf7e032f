// Stand-in machinery: the view of an open list, tree list or F7 list. It holds the list control (rows,
// cells, selection), the columns, the filter panel, the tree model and tree view; it fires the list
// events on its plug-ins and prints the rows shown and the tree.
package kd.bos.standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ListFormView extends ListView implements ITreeListView {
    public static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private final String entity;
    private final JSONObject own;
    private final JSONObject entityMeta;
    private final BillList billList;
    private final List<IListColumn> columns = new ArrayList<>();
    private final Map<String, IDataEntityProperty> columnProps = new LinkedHashMap<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private boolean filtersReady;
    private TreeListModel treeModel;
    private TreeView treeView;

    public ListFormView(ListShowParameter param, FormView parent) {
        super(param, parent);
        entity = param.getBillFormId() != null ? param.getBillFormId() : Meta.entityOf(formId);
        String kind = Meta.kind(formId);
        own = "list".equals(kind) || "treelist".equals(kind) ? meta : null;
        entityMeta = Meta.form(entity) == null ? new JSONObject() : Meta.form(entity);
        // A business-info list ("bizOrg" in its metadata) keeps the org it shows: its use org, else the current org.
        if (Boolean.TRUE.equals(spec("bizOrg")) && pageCache.get("createOrg") == null) {
            pageCache.put("createOrg", String.valueOf(param.getUseOrgId() != 0 ? param.getUseOrgId() : Session.orgId()));
        }
        billList = new BillList("billlistap", this, entity);
        controls.put("billlistap", billList);
        JSONObject cs = spec("controls") instanceof JSONObject ? (JSONObject) spec("controls") : new JSONObject();
        if ("treelist".equals(kind) || spec("tree") != null || cs.containsValue("treeview")) {
            String text = tree().getString("root");
            TreeNode root = new TreeNode(null, ROOT, text == null ? "全部" : text);
            root.setIsOpened(true);
            treeModel = new TreeListModel(root);
            treeModel.getTreeFilter().addAll(param.getTreeFilterParameter().getQFilters());
            treeView = new TreeView("treeview", this);
            treeView.addNode(root);
            controls.put("treeview", treeView);
        }
    }

    /** A key of the list form's own metadata, else of the listed entity's metadata. */
    private Object spec(String key) {
        return own != null && own.containsKey(key) ? own.get(key) : entityMeta.get(key);
    }

    private JSONObject tree() {
        return spec("tree") instanceof JSONObject ? (JSONObject) spec("tree") : new JSONObject();
    }

    /** The type of the list form's own fields ("fields" of a list form, else "listFields" of the entity). */
    MainEntityType modelType() {
        JSONObject m = new JSONObject();
        m.put("app", own != null ? own.getString("app") : entityMeta.getString("app"));
        m.put("fields", own != null ? own.getJSONObject("fields") : entityMeta.getJSONObject("listFields"));
        return Meta.type(entity, m);
    }

    List<String> pluginNames() {
        List<String> names = new ArrayList<>();
        if (own != null) {
            names.addAll(Meta.strings(own, "plugins"));
            names.addAll(Meta.strings(own, "listPlugins"));
        }
        return names.isEmpty() ? Meta.strings(entityMeta, "listPlugins") : names;
    }

    @Override
    public void print(String line) {
        Out.print("[" + formId + " " + entity + "] " + line);
    }

    /** A list form without metadata of its own (bos_list, bos_listf7) has the controls and operations of the listed entity. */
    @Override
    public JSONObject getMeta() {
        return own == null && meta.isEmpty() ? entityMeta : meta;
    }

    @Override
    protected Control createControl(String key) {
        JSONObject cs = getMeta().getJSONObject("controls");
        return cs != null && "billlist".equals(cs.getString(key)) ? billList : super.createControl(key);
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(AbstractListPlugin.class, event);
    }

    /** Fires an event on the plug-ins of the given type, in order. */
    private <T> void fire(Class<T> type, Consumer<T> event) {
        Host.fire(this, p -> {
            if (type.isInstance(p)) {
                event.accept(type.cast(p));
            }
        });
    }

    void setTreeListViews() {
        if (treeModel != null) {
            fire(AbstractTreeListPlugin.class, p -> p.setTreeListView(this));
        }
    }

    /** After the form events: the tree, the columns, the filter panel, then the first bind. */
    void open() {
        if (treeModel != null) {
            fire(AbstractTreeListPlugin.class, p -> p.initializeTree(new EventObject(this)));
            refreshNode(ROOT);
        }
        MainEntityType type = Meta.entityType(entity);
        Object cs = spec("columns");
        List<Object> items = new ArrayList<>();
        if (cs instanceof JSONArray) {
            items.addAll((JSONArray) cs);
        } else {
            for (IDataEntityProperty p : type.getProperties()) {
                if (!(p instanceof EntryProp) && !"id".equals(p.getName())) {
                    items.add(p.getName());
                }
            }
            if (items.contains("number") && items.contains("name")) {
                items.retainAll(List.of("number", "name"));
            }
        }
        for (Object o : items) {
            String key = o instanceof JSONObject ? ((JSONObject) o).getString("key") : o.toString();
            String name = o instanceof JSONObject ? ((JSONObject) o).getString("name") : null;
            StringBuilder caption = new StringBuilder();
            columnProps.put(key, resolve(type, key, caption));
            columns.add(new ListColumn(key, name != null ? name : caption.toString()));
        }
        BeforeCreateListColumnsArgs ca = new BeforeCreateListColumnsArgs(billList, columns);
        fireList(p -> p.beforeCreateListColumns(ca));
        Object fs = spec("filters");
        for (Object o : fs instanceof JSONArray ? (JSONArray) fs : new JSONArray()) {
            JSONObject f = o instanceof JSONObject ? (JSONObject) o : new JSONObject();
            FilterColumn c = new CommonFilterColumn(o instanceof JSONObject ? f.getString("key") : o.toString());
            c.setDefaultValue(f.getString("default"));
            filterColumns.add(c);
        }
        FilterContainerInitArgs fa = new FilterContainerInitArgs(this, filterColumns);
        fireList(p -> p.filterContainerInit(fa));
        filtersReady = true;
        for (FilterColumn c : filterColumns) {
            if (c.getDefaultValue() != null && !c.getDefaultValue().isEmpty()) {
                controlFilters.setFilter(c.getFieldName(), new ArrayList<>(List.of(c.getDefaultValue())));
                print("filter " + c.getFieldName() + " default " + c.getDefaultValue());
            }
            IDataEntityProperty head = type.findProperty(c.getFieldName().split("\\.")[0]);
            if (head instanceof BasedataProp) {
                SetFilterEvent e = new SetFilterEvent(c, new ArrayList<>(), "number");
                fireList(p -> p.filterColumnSetFilter(e));
                List<String> options = new ArrayList<>();
                for (DynamicObject d : Query.rows(((BasedataProp) head).getBaseEntityId(), e.getQFilters().toArray(new QFilter[0]), e.getOrderBy())) {
                    options.add(Host.text(d));
                }
                print("filter " + c.getFieldName() + (e.getQFilters().isEmpty() ? "" : " " + e.getQFilters()) + ": " + options);
            }
        }
        bind(this);
    }

    /** The property a column path reaches (or null); appends the path's caption. */
    private static IDataEntityProperty resolve(MainEntityType type, String key, StringBuilder caption) {
        DynamicObjectType t = type;
        IDataEntityProperty p = null;
        for (String part : key.split("\\.")) {
            p = t == null ? null : t instanceof MainEntityType ? ((MainEntityType) t).findProperty(part) : t.getProperty(part);
            if (!(p instanceof EntryProp)) {
                caption.append(caption.length() > 0 ? "." : "").append(p == null ? part : p.getDisplayName().toString());
            }
            t = p instanceof BasedataProp ? Meta.entityType(((BasedataProp) p).getBaseEntityId())
                    : p instanceof EntryProp ? ((EntryProp) p).getDynamicCollectionItemPropertyType() : null;
        }
        return p;
    }

    /** beforeBindData, the rows (setFilter, data provider, packageData), afterBindData; prints rows and tree. */
    public void bind(Object source) {
        Host.fire(this, p -> p.beforeBindData(new EventObject(source)));
        load();
        Host.fire(this, p -> p.afterBindData(new EventObject(source)));
        printRows();
        printTree();
    }

    private void load() {
        ListShowParameter lp = (ListShowParameter) showParameter;
        List<QFilter> filters = new ArrayList<>(lp.getListFilterParameter().getQFilters());
        if (lp.getListFilterParameter().getFilter() != null) {
            filters.add(lp.getListFilterParameter().getFilter());
        }
        QFilter node = nodeFilter();
        if (node != null) {
            filters.add(node);
        }
        SetFilterEvent e = new SetFilterEvent(billList, filters, null);
        fireList(p -> p.setFilter(e));
        BeforeCreateListDataProviderArgs a = new BeforeCreateListDataProviderArgs(billList);
        fireList(p -> p.beforeCreateListDataProvider(a));
        ListDataProvider provider = a.getListDataProvider() == null ? new ListDataProvider() : a.getListDataProvider();
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        if (billList.getFilter() != null) {
            all.add(billList.getFilter());
        }
        all.addAll(controlQFilters());
        List<String> keys = new ArrayList<>(columnProps.keySet());
        provider.setQuery(entity, keys, all, billList.getOrderBy() != null ? billList.getOrderBy() : e.getOrderBy());
        DynamicObjectCollection rows = provider.getData(0, 0);
        List<Map<String, Object>> cells = new ArrayList<>();
        for (DynamicObject row : rows) {
            Map<String, Object> c = new LinkedHashMap<>();
            for (IListColumn col : columns) {
                if (col.getVisible() != 0) {
                    String k = col.getListFieldKey();
                    PackageDataEvent pe = new PackageDataEvent(new ColumnDesc(k), row, format(columnProps.get(k), row.get(k)));
                    fireList(p -> p.packageData(pe));
                    c.put(k, pe.getFormatValue());
                }
            }
            cells.add(c);
        }
        String entry = null;
        MainEntityType type = Meta.entityType(entity);
        for (IDataEntityProperty p : rows.isEmpty() ? new ArrayList<IDataEntityProperty>() : rows.get(0).getDataEntityType().getProperties()) {
            String[] parts = p.getName().split("\\.");
            if (parts.length == 2 && "id".equals(parts[1]) && type.getProperty(parts[0]) instanceof EntryProp) {
                entry = parts[0];
            }
        }
        billList.setData(rows, cells, entry);
    }

    /** The shown text of a value: a reference's display property, a combo's caption, else its text. */
    private static Object format(IDataEntityProperty p, Object v) {
        if (v instanceof DynamicObject && p instanceof BasedataProp) {
            Object d = ((DynamicObject) v).get(((BasedataProp) p).getDisplayProp());
            return d == null ? Host.text(v) : Host.text(d);
        }
        if (v instanceof DynamicObjectCollection) {
            List<String> names = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                Object ref = r.get("fbasedataid");
                names.add(ref instanceof DynamicObject ? Host.text(((DynamicObject) ref).get("name")) : Host.text(ref));
            }
            return String.join(",", names);
        }
        if (p instanceof ComboProp && v != null) {
            for (ValueMapItem i : ((ComboProp) p).getComboItems()) {
                if (String.valueOf(v).equals(i.getValue())) {
                    return i.getName().toString();
                }
            }
        }
        return v == null ? "" : Host.text(v);
    }

    /** The filter panel's values as filters: a base data field compares the reference's pk. */
    private List<QFilter> controlQFilters() {
        List<QFilter> list = new ArrayList<>();
        MainEntityType type = Meta.entityType(entity);
        for (Map.Entry<String, List<Object>> f : controlFilters.getFilters().entrySet()) {
            List<Object> values = new ArrayList<>();
            List<Object> texts = new ArrayList<>();
            String head = f.getKey().split("\\.")[0];
            IDataEntityProperty p = type.findProperty(head);
            for (Object o : f.getValue() == null ? new ArrayList<>() : f.getValue()) {
                if (o != null && !o.toString().trim().isEmpty()) {
                    // a typed text on a base data path ("project.number" = "P1") compares the path, a pk the reference
                    (p instanceof BasedataProp && f.getKey().contains(".") && !(Store.key(o) instanceof Long) ? texts : values).add(Store.key(o));
                }
            }
            if (!values.isEmpty() && p != null) {
                list.add(new QFilter(p instanceof BasedataProp ? head : f.getKey(), "in", values));
            }
            if (!texts.isEmpty()) {
                list.add(new QFilter(f.getKey(), "in", texts));
            }
        }
        return list;
    }

    private String treeEntity() {
        if (tree().getString("entity") != null) {
            return tree().getString("entity");
        }
        IDataEntityProperty g = Meta.entityType(entity).getProperty("group");
        return g instanceof BasedataProp ? ((BasedataProp) g).getBaseEntityId() : entity;
    }

    private QFilter nodeFilter() {
        Object cur = treeModel == null ? null : treeModel.getCurrentNodeId();
        if (cur == null || ROOT.equals(cur.toString())) {
            return null;
        }
        MainEntityType type = Meta.entityType(entity);
        String field = tree().getString("field") != null ? tree().getString("field")
                : type.getProperty("group") != null ? "group" : type.getProperty("parent") != null ? "parent" : null;
        Object id = Store.key(cur.toString());
        if (field == null) {
            return null;
        }
        return entity.equals(treeEntity()) ? new QFilter("id", "=", id).or(new QFilter(field, "=", id)) : new QFilter(field, "=", id);
    }

    /** refreshNode on the tree plug-ins; the children they give, else (standard tree list) those of the tree entity. */
    void refreshNode(String nodeId) {
        // each load starts from the list's own tree filters; what a plug-in adds holds for this load
        treeModel.getTreeFilter().clear();
        treeModel.getTreeFilter().addAll(((ListShowParameter) showParameter).getTreeFilterParameter().getQFilters());
        RefreshNodeEvent e = new RefreshNodeEvent(treeView, nodeId);
        boolean standard = false;
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).refreshNode(e);
                standard |= p instanceof StandardTreeListPlugin;
            }
        }
        List<TreeNode> children = e.getChildNodes() != null ? e.getChildNodes() : standard ? loadChildren(nodeId) : null;
        TreeNode node = treeModel.getRoot().getTreeNode(nodeId, -1);
        if (children != null && node != null) {
            node.setChildren(new ArrayList<>(children));
        }
    }

    private List<TreeNode> loadChildren(String nodeId) {
        String te = treeEntity();
        String parent = tree().getString("parent") != null ? tree().getString("parent")
                : Meta.entityType(te).getProperty("parent") != null ? "parent" : null;
        String text = tree().getString("text") != null ? tree().getString("text") : "name";
        List<TreeNode> nodes = new ArrayList<>();
        if (parent == null && !ROOT.equals(nodeId)) {
            return nodes;
        }
        List<QFilter> f = new ArrayList<>(treeModel.getTreeFilter());
        if (parent != null) {
            f.add(new QFilter(parent, "=", ROOT.equals(nodeId) ? (Object) 0L : Store.key(nodeId)));
        }
        for (DynamicObject d : Query.rows(te, f.toArray(new QFilter[0]), (String) treeModel.getQueryParas().get("order"))) {
            TreeNode n = new TreeNode(nodeId, String.valueOf(d.getPkValue()), d.getString(text));
            n.setLongNumber(d.getString("longnumber"));
            n.setLeaf(parent == null || Query.rows(te, new QFilter[] {new QFilter(parent, "=", d.getPkValue())}, null).isEmpty());
            nodes.add(n);
        }
        return nodes;
    }

    private void printRows() {
        DynamicObjectCollection rows = billList.getData();
        print("rows: " + rows.size());
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder s = new StringBuilder();
            for (Map.Entry<String, Object> c : billList.getCells().get(i).entrySet()) {
                if (!Boolean.FALSE.equals(getState(c.getKey(), "visible"))) {
                    s.append(s.length() == 0 ? "" : ", ").append(c.getKey()).append('=').append(Host.text(c.getValue()));
                }
            }
            print("row " + i + ": " + s);
        }
    }

    void printTree() {
        for (TreeNode n : treeView == null ? new ArrayList<TreeNode>() : treeView.getNodes()) {
            printNode(n, "");
        }
    }

    private void printNode(TreeNode n, String indent) {
        Object cur = treeModel.getCurrentNodeId();
        print("tree: " + indent + n.getText() + " (" + n.getId() + ")" + (n.isLeaf() ? " leaf" : "")
                + (cur != null && cur.toString().equals(n.getId()) ? " *" : ""));
        for (TreeNode c : n.getChildren() == null ? new ArrayList<TreeNode>() : n.getChildren()) {
            printNode(c, indent + "  ");
        }
    }

    // ---- user steps

    public void select(List<Object> pks) {
        billList.select(((ListShowParameter) showParameter).isMultiSelect() || pks.size() < 2 ? pks : pks.subList(0, 1));
        print("selected: " + Host.text(billList.getSelectedRows().getPrimaryKeyValues()));
    }

    /** A click on a tree node: it becomes current, its children load when it has none, the rows reload. */
    public void clickNode(String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        print("node " + nodeId);
        TreeNode n = treeModel.getRoot().getTreeNode(nodeId, -1);
        if (n != null && !n.isLeaf() && (n.getChildren() == null || n.getChildren().isEmpty())) {
            refreshNode(nodeId);
        }
        bind(billList);
    }

    /** The filter panel's search: filterContainerSearchClick, the values become the control filters, the rows reload. */
    public void search(Map<String, List<Object>> common, List<Map<String, List<Object>>> scheme) {
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        List<Map<String, List<Object>>> custom = new ArrayList<>();
        if (common != null) {
            custom.add(common);
        }
        values.put("customfilter", custom);
        if (scheme != null) {
            values.put("schemefilter", scheme);
        }
        FilterContainerSearchClickArgs e = new FilterContainerSearchClickArgs(this, common, values);
        fireList(p -> p.filterContainerSearchClick(e));
        List<Map<String, List<Object>>> all = new ArrayList<>(custom);
        if (scheme != null) {
            all.addAll(scheme);
        }
        for (Map<String, List<Object>> f : all) {
            List<Object> names = f.get("FieldName");
            List<Object> vals = f.get("Value") == null ? new ArrayList<>() : f.get("Value");
            for (int i = 0; names != null && i < names.size(); i++) {
                controlFilters.setFilter(names.get(i).toString(),
                        names.size() == 1 ? new ArrayList<>(vals) : new ArrayList<>(vals.subList(Math.min(i, vals.size()), Math.min(i + 1, vals.size()))));
            }
        }
        print("search " + Host.text(controlFilters.getFilters()));
        // The filter panel keeps the values by field as texts.
        Map<String, List<String>> fieldValues = new LinkedHashMap<>();
        controlFilters.getFilters().forEach((k, l) -> fieldValues.put(k, l.stream().map(String::valueOf).collect(Collectors.toList())));
        pageCache.put("filterFieldValues", JSON.toJSONString(fieldValues));
        if (treeModel != null) {
            refreshNode(ROOT);
        }
        bind(billList);
    }

    /** F7 of a filter panel field: filterContainerBeforeF7Select, then the F7 list of the referenced entity. */
    public void filterF7(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        fireList(p -> p.filterContainerBeforeF7Select(e));
        IDataEntityProperty p = Meta.entityType(entity).findProperty(fieldName.split("\\.")[0]);
        if (!(p instanceof BasedataProp)) {
            print("filter f7 " + fieldName + ": not a base data field");
            return;
        }
        ListShowParameter lp = ShowFormHelper.createShowListForm(((BasedataProp) p).getBaseEntityId(), true);
        lp.getListFilterParameter().getQFilters().addAll(e.getQfilters());
        print("filter f7 " + fieldName + ": filters=" + e.getQfilters());
        FormView f7 = Host.open(lp, this);
        if (f7 != null && !f7.isClosed()) {
            f7.close();
        }
    }

    /** Opens the bill of a row (pk) or a new one: beforeShowBill (may cancel), then showForm. */
    public void showBill(Object pk, OperationStatus status) {
        BillShowParameter bp = "base".equals(Meta.kind(entity)) ? new BaseShowParameter() : new BillShowParameter();
        bp.setFormId(entity);
        bp.setPkId(pk);
        bp.setStatus(status);
        bp.setAppId(showParameter.getAppId());
        bp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(billList, bp);
        fireList(p -> p.beforeShowBill(e));
        if (e.isCancel()) {
            print("show bill cancelled");
            return;
        }
        showForm(bp);
    }

    /** A hyperlink on a row: billListHyperLinkClick, the list's hyperlink listeners, else the row's bill opens. */
    public void link(String fieldName, int row) {
        billList.setFocus(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, fieldName));
        fireList(p -> p.billListHyperLinkClick(args));
        for (HyperLinkClickListener l : new ArrayList<>(billList.getHyperLinkListeners())) {
            if (!args.isCancel()) {
                l.hyperLinkClick(args.getHyperLinkClickEvent());
            }
        }
        if (args.isCancel()) {
            print("link " + fieldName + " cancelled");
        } else if (row >= 0 && row < billList.getData().size()) {
            showBill(billList.pk(row), OperationStatus.EDIT);
        }
    }

    /** Export: afterQueryOfExport with the records, the xlsx written from the list's data (headers, one row per list row; values set only on screen are not exported), afterExportFile, its cells printed. */
    public void export() throws IOException {
        DynamicObjectCollection rows = billList.getData();
        Set<Object> pks = new LinkedHashSet<>();
        for (DynamicObject r : rows) {
            pks.add(r.getPkValue());
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject d = Store.load(entity, pk);
            if (d != null) {
                records.add(d);
            }
        }
        AfterQueryOfExportEvent q = new AfterQueryOfExportEvent(billList, records.toArray(new DynamicObject[0]));
        fireList(p -> p.afterQueryOfExport(q));
        List<IListColumn> shown = new ArrayList<>();
        for (IListColumn c : columns) {
            if (c.getVisible() != 0 && !Boolean.FALSE.equals(getState(c.getListFieldKey(), "visible"))) {
                shown.add(c);
            }
        }
        File file = File.createTempFile("export", ".xlsx");
        file.deleteOnExit();
        try (Workbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet(entity);
            Row head = sheet.createRow(0);
            for (int j = 0; j < shown.size(); j++) {
                head.createCell(j).setCellValue(shown.get(j).getCaption());
            }
            MainEntityType type = Meta.entityType(entity);
            for (int i = 0; i < rows.size(); i++) {
                Row r = sheet.createRow(i + 1);
                boolean more = i > 0 && Query.equal(rows.get(i - 1).getPkValue(), rows.get(i).getPkValue());
                for (int j = 0; j < shown.size(); j++) {
                    String k = shown.get(j).getListFieldKey();
                    boolean entryCell = type.getProperty(k.split("\\.")[0]) instanceof EntryProp
                            || type.getProperty(k.split("\\.")[0]) == null && columnProps.get(k) != null;
                    if (!more || entryCell) {
                        r.createCell(j).setCellValue(rows.get(i).get(k) == null ? "" : Host.text(rows.get(i).get(k)));
                    }
                }
            }
            wb.write(out);
        }
        print("export " + rows.size() + " rows");
        fireList(p -> p.afterExportFile(new ExportFileEvent(billList, file)));
        try (FileInputStream in = new FileInputStream(file); Workbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            for (int i = 0; i <= sheet.getLastRowNum(); i++) {
                Row r = sheet.getRow(i);
                List<String> texts = new ArrayList<>();
                for (int j = 0; r != null && j < r.getLastCellNum(); j++) {
                    Cell c = r.getCell(j);
                    texts.add(c == null ? "" : c.toString());
                }
                print("export[" + i + "]: " + String.join(" | ", texts));
            }
        }
    }

    // ---- IListView / ITreeListView

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    @Override
    /** Null until the filter panel is initialised (the first tree load runs without it). */
    public ControlFilters getControlFilters() {
        return filtersReady ? controlFilters : null;
    }

    @Override
    public void refresh() {
        print("refresh");
        if (treeModel != null) {
            reloadTree();
        }
        bind(billList);
    }

    /** The tree built again: the plug-ins get the view again, the root's children reload, the tree view shows the model's root. */
    private void reloadTree() {
        setTreeListViews();
        refreshNode(ROOT);
        treeView.deleteAllNodes();
        treeView.addNode(treeModel.getRoot());
    }

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    @Override
    public void focusRootNode() {
        treeModel.setCurrentNodeId(ROOT);
        treeView.focusNode(treeModel.getRoot());
    }

    @Override
    public void refreshTreeView() {
        print("refresh tree");
        reloadTree();
        printTree();
    }

    // ---- operations of a list

    @Override
    public ListSelectedRowCollection getSelectedRowsForOperation() {
        return billList.getSelectedRows();
    }

    @Override
    public DynamicObject[] getDataForOperation() {
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : billList.getSelectedRows().getPrimaryKeyValues()) {
            DynamicObject d = Store.load(entity, pk);
            if (d != null) {
                list.add(d);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** new/modify/view open the bill; delete refreshes the list after the store work; others as on a form. */
    @Override
    public OperationResult doOperation(String key, String type, JSONObject operation, OperateOption option) {
        if ("new".equals(type) || "modify".equals(type) || "view".equals(type)) {
            Object pk = "new".equals(type) ? null : billList.getFocusRowPkId();
            OperationResult r = new OperationResult();
            if (!"new".equals(type) && pk == null) {
                r.setSuccess(false);
                r.setMessage("no row selected");
                return r;
            }
            showBill(pk, "new".equals(type) ? OperationStatus.ADDNEW : "view".equals(type) ? OperationStatus.VIEW : OperationStatus.EDIT);
            return r;
        }
        OperationResult r = super.doOperation(key, type, operation, option);
        if ("delete".equals(type) && r.isSuccess()) {
            billList.clearSelection();
            bind(billList);
        }
        return r;
    }

    @Override
    public void dump() {
        if (model != null && model.getDataEntityType().getProperties().size() > 1) {
            super.dump();
        }
    }

    static ListShowParameter listParameter(FormShowParameter param) {
        if (param instanceof ListShowParameter) {
            return (ListShowParameter) param;
        }
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId(param.getFormId());
        lp.setBillFormId(Meta.entityOf(param.getFormId()));
        lp.setPageId(param.getPageId());
        lp.setParentPageId(param.getParentPageId());
        lp.setParentFormId(param.getParentFormId());
        lp.setAppId(param.getAppId());
        lp.setCaption(param.getCaption());
        lp.setCustomParams(param.getCustomParams());
        lp.setCloseCallBack(param.getCloseCallBack());
        lp.getOpenStyle().setShowType(param.getOpenStyle().getShowType());
        lp.getOpenStyle().setInlineStyleCss(param.getOpenStyle().getInlineStyleCss());
        return lp;
    }
}
