// Stand-in machinery: the host of the open forms. It opens forms by number (plug-ins from the metadata,
// the opening events in order), shows child forms, closes them with their callbacks, keeps the confirms
// waiting for an answer and runs operations (form events, operation plug-ins, validators, data work).
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * Static registries of views by page id, the stack of open views and the confirms still waiting,
 * all cleared by reset. openForm runs in this order: view and model, plug-ins from the metadata,
 * push on top, then preOpen, where a cancelled preOpenForm closes the view and gives null; then
 * copied, loaded or new data, then beforeBindData and afterBindData. invokeOperation lets
 * beforeDoOperation cancel, then runs the view's doOperation. For data work, execute runs the
 * operation plug-ins and validators and drops failed rows (an error row of -1 drops all of them)
 * before saving or deleting through Store. close shuts children first, then fires the parent's
 * closedCallBack; answer pops the newest confirm.
 */
public final class Host {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final List<FormView> OPEN = new ArrayList<>();
    private static final List<Object[]> CONFIRMS = new ArrayList<>();
    private static int pages;
    private static Map<String, String> nextPageCache = new LinkedHashMap<>();

    private Host() {
    }

    public static void reset() {
        VIEWS.clear();
        OPEN.clear();
        CONFIRMS.clear();
        pages = 0;
        nextPageCache = new LinkedHashMap<>();
    }

    /** Page cache values the next view created starts with (a scenario's "pageCache"). */
    public static void presetPageCache(Map<String, String> values) {
        nextPageCache = new LinkedHashMap<>(values);
    }

    static Map<String, String> takePageCache() {
        Map<String, String> m = nextPageCache;
        nextPageCache = new LinkedHashMap<>();
        return m;
    }

    public static String newPageId() {
        return "page" + (++pages);
    }

    static void register(FormView view) {
        VIEWS.put(view.getPageId(), view);
    }

    public static FormView view(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    /** The open forms, first opened first. */
    public static List<FormView> openViews() {
        return OPEN;
    }

    /** The form on top (the last opened that is still open), or null. */
    public static FormView top() {
        return OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
    }

    /** Marks a view as open (on top). List views opened by ListHost call it too. */
    public static void push(FormView view) {
        OPEN.remove(view);
        OPEN.add(view);
    }

    public static boolean isList(FormShowParameter param) {
        String kind = Meta.kind(param.getFormId());
        return param instanceof ListShowParameter || "list".equals(kind) || "treelist".equals(kind);
    }

    /** Opens a form (or hands a list to ListHost) on top of parent; null when it did not open. */
    public static FormView open(FormShowParameter param, FormView parent) {
        return isList(param) ? ListHost.open(param, parent) : openForm(param, parent, null);
    }

    /** Opens a bill, base data or dynamic form: a copy of copySource when given, else by pk or new. */
    public static FormView openForm(FormShowParameter param, FormView parent, DynamicObject copySource) {
        FormView v = new FormView(param, parent);
        FormModel model = new FormModel(v, Meta.entityType(param.getFormId()));
        v.setModel(model);
        addPlugins(v, Meta.strings(v.getMeta(), "plugins"));
        push(v);
        if (!preOpen(v)) {
            return null;
        }
        Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
        if (copySource != null) {
            model.createNewData(copyOf(copySource));
            fire(v, p -> p.afterCopyData(new EventObject(v)));
        } else if (!Store.DynamicObjectKey.isEmpty(pk) && model.load(pk)) {
            fire(v, p -> p.afterLoadData(new EventObject(v)));
        } else {
            if (!Store.DynamicObjectKey.isEmpty(pk)) {
                v.print("error: no " + model.getDataEntityType().getName() + " row " + pk);
            }
            createNewData(v, model);
        }
        bind(v);
        return v;
    }

    /** createNewData, the model's new data, afterCreateNewData. */
    static void createNewData(FormView v, FormModel model) {
        BizDataEventArgs biz = new BizDataEventArgs(v);
        fire(v, p -> p.createNewData(biz));
        model.createNewData();
        // A new row opened under a tree node gets that node as its parent.
        Object treeParent = v.getFormShowParameter().getCustomParam("tree_parent_id");
        if (treeParent instanceof Map && model.getDataEntityType().getProperty("parent") != null) {
            model.getDataEntity().set("parent", ((Map<?, ?>) treeParent).get("value"));
        }
        fire(v, p -> p.afterCreateNewData(new EventObject(v)));
    }

    /** preOpenForm, loadCustomControlMetas, registerListener, initialize; false (and closed) when cancelled. */
    public static boolean preOpen(FormView v) {
        FormShowParameter param = v.getFormShowParameter();
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        fire(v, p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            v.print("open cancelled: " + (pre.getCancelMessage() == null ? "" : pre.getCancelMessage()));
            v.closed = true;
            OPEN.remove(v);
            return false;
        }
        v.print(v.parent == null ? "open " + describe(param) : param instanceof BillShowParameter ? "open " + param.getStatus() : "open");
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(param.getCustomParams().isEmpty() && v.parent == null ? null : param);
        fire(v, p -> p.loadCustomControlMetas(metas));
        if (!metas.getItems().isEmpty()) {
            v.print("customControlMetas: " + text(metas.getItems()));
        }
        fire(v, p -> p.registerListener(new EventObject(v)));
        fire(v, AbstractFormPlugin::initialize);
        return true;
    }

    public static void bind(FormView v) {
        fire(v, p -> p.beforeBindData(new EventObject(v)));
        fire(v, p -> p.afterBindData(new EventObject(v)));
    }

    private static DynamicObject copyOf(DynamicObject src) {
        DynamicObject c = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection && !(src.getDataEntityType().getProperty(e.getKey()) instanceof MulBasedataProp)) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType());
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(copyOf(r));
                }
                v = rows;
            }
            c.values().put(e.getKey(), v);
        }
        c.values().remove(src.getDataEntityType().getPrimaryKeyName());
        return c;
    }

    /** Creates the plug-ins named (class names) and attaches them to the view. */
    public static void addPlugins(FormView v, List<String> classNames) {
        for (String name : classNames) {
            AbstractFormPlugin p = (AbstractFormPlugin) create(name);
            p.setView(v);
            v.plugins.add(p);
        }
    }

    public static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in " + className, e);
        }
    }

    /** Fires an event on every plug-in of the view, in order. */
    public static void fire(FormView v, Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(v.plugins)) {
            event.accept(p);
        }
    }

    /** The control of a key from the view's metadata: "controls" types, else fields and entries. */
    static Control createControl(FormView v, String key) {
        JSONObject controls = v.getMeta().getJSONObject("controls");
        Object spec = controls == null ? null : controls.get(key);
        String type = spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : (String) spec;
        switch (type == null ? "" : type) {
            case "button":
                return new Button(key, v);
            case "toolbar":
                return new Toolbar(key, v);
            case "entrygrid":
                return new EntryGrid(key, v);
            case "filtergrid":
                return new FilterGrid(key, v);
            case "custom":
                return new CustomControl(key, v);
            case "billlist":
                String entity = spec instanceof JSONObject ? ((JSONObject) spec).getString("entity") : null;
                return new kd.bos.list.BillList(key, v, entity != null ? entity : Meta.entityOf(v.getFormId()));
            default:
        }
        IDataEntityProperty p = v.getModel() == null ? null : v.getModel().getProperty(key);
        if (p instanceof EntryProp) {
            return new EntryGrid(key, v);
        }
        if (p instanceof BasedataProp || p instanceof MulBasedataProp) {
            return new BasedataEdit(key, v);
        }
        if (p instanceof ComboProp) {
            return new ComboEdit(key, v);
        }
        if (p instanceof TextProp) {
            return new TextEdit(key, v);
        }
        if (p != null) {
            return new FieldEdit(key, v);
        }
        return type == null ? null : new Control(key, v);
    }

    /** showForm: prints it and opens the form as a child when it has metadata (lists go to ListHost). */
    static void showForm(FormView parent, FormShowParameter param) {
        parent.print("showForm " + describe(param));
        if (param.getPageId() != null && VIEWS.containsKey(param.getPageId())) {
            param.setPageId(null);
        }
        if (isList(param) || Meta.exists(param.getFormId())) {
            open(param, parent);
        }
    }

    public static String describe(FormShowParameter p) {
        StringBuilder s = new StringBuilder(p.getFormId());
        if (p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null) {
            s.append(" of ").append(((ListShowParameter) p).getBillFormId());
            if (((ListShowParameter) p).isLookUp()) {
                s.append(" lookup");
            }
        }
        s.append(' ').append(p.getOpenStyle().getShowType());
        if (p.getOpenStyle().getInlineStyleCss() != null) {
            s.append(' ').append(p.getOpenStyle().getInlineStyleCss());
        }
        if (p instanceof BillShowParameter) {
            s.append(' ').append(p.getStatus());
            if (!Store.DynamicObjectKey.isEmpty(((BillShowParameter) p).getPkId())) {
                s.append(" pk=").append(((BillShowParameter) p).getPkId());
            }
        }
        if (p.getCaption() != null) {
            s.append(" caption=").append(p.getCaption());
        }
        if (!p.getCustomParams().isEmpty()) {
            s.append(" params=").append(text(p.getCustomParams()));
        }
        if (p.getCloseCallBack() != null) {
            s.append(" callback=").append(p.getCloseCallBack().getActionId());
        }
        return s.toString();
    }

    /** Closes a view (and its open children); a child's close fires the parent's closedCallBack. */
    static void close(FormView v) {
        if (v.closed) {
            return;
        }
        for (FormView child : new ArrayList<>(OPEN)) {
            if (child.parent == v) {
                close(child);
            }
        }
        v.closed = true;
        v.print("close");
        OPEN.remove(v);
        CONFIRMS.removeIf(c -> c[0] == v);
        CloseCallBack cb = v.getFormShowParameter().getCloseCallBack();
        FormView parent = v.parent;
        if (cb == null || parent == null || parent.closed) {
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(parent, cb.getActionId(), v.returnData);
        for (AbstractFormPlugin p : receivers(parent, cb.getPlugin(), cb.getClassName())) {
            p.closedCallBack(e);
        }
    }

    /** The plug-in of the view that a callback names (the instance, else by class name), else all of them. */
    private static List<AbstractFormPlugin> receivers(FormView v, Object plugin, String className) {
        List<AbstractFormPlugin> list = new ArrayList<>();
        for (AbstractFormPlugin p : v.plugins) {
            if (p == plugin || plugin == null && p.getClass().getName().equals(className)) {
                list.add(p);
            }
        }
        if (list.isEmpty() && plugin instanceof AbstractFormPlugin) {
            list.add((AbstractFormPlugin) plugin);
        }
        return list.isEmpty() ? new ArrayList<>(v.plugins) : list;
    }

    static void pendConfirm(FormView v, ConfirmCallBackListener listener) {
        CONFIRMS.add(new Object[] {v, listener});
    }

    /** Answers the latest confirm waiting; false when none waits. */
    public static boolean answer(String answer) {
        if (CONFIRMS.isEmpty()) {
            return false;
        }
        Object[] c = CONFIRMS.remove(CONFIRMS.size() - 1);
        FormView v = (FormView) c[0];
        ConfirmCallBackListener l = (ConfirmCallBackListener) c[1];
        MessageBoxResult r = "yes".equalsIgnoreCase(answer) || "ok".equalsIgnoreCase(answer) ? MessageBoxResult.Yes
                : "cancel".equalsIgnoreCase(answer) ? MessageBoxResult.Cancel : MessageBoxResult.No;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, l.getCallBackId(), r, r.toString());
        for (AbstractFormPlugin p : receivers(v, l.getPlugin(), null)) {
            p.confirmCallBack(e);
        }
        return true;
    }

    /** Reloads a form's data from the store (operation refresh) and binds it again. */
    static void refresh(FormView v) {
        if (v.getModel() instanceof FormModel) {
            FormModel m = (FormModel) v.getModel();
            Object pk = m.getDataEntity().getPkValue();
            if (!Store.DynamicObjectKey.isEmpty(pk) && m.load(pk)) {
                fire(v, p -> p.afterLoadData(new EventObject(v)));
            }
            bind(v);
        }
    }

    /** An operation of a view: beforeDoOperation, operation plug-ins and data work, afterDoOperation. */
    public static OperationResult invokeOperation(FormView v, String key, OperateOption option) {
        JSONObject op = operation(v.getMeta(), key);
        if (op == null && v.getModel() != null) {
            op = operation(Meta.form(v.getModel().getDataEntityType().getName()), key);
        }
        String type = op != null && op.getString("type") != null ? op.getString("type") : key;
        OperateOption opt = option == null ? OperateOption.create() : option;
        FormOperate operate = new FormOperate(key, opt);
        ListSelectedRowCollection selected = v.getSelectedRowsForOperation();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        fire(v, p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            v.print("operation " + key + " cancelled");
            OperationResult r = new OperationResult();
            r.setSuccess(false);
            return r;
        }
        OperationResult result = v.doOperation(key, type, op, opt);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, result);
        fire(v, p -> p.afterDoOperation(after));
        v.print("operation " + key + ": " + result + (opt.getVariables().isEmpty() ? "" : " option=" + opt));
        return result;
    }

    /** The work of a form's operation: close, refresh, entry rows, else the operation plug-ins and store work on the data. */
    static OperationResult formOperation(FormView v, String key, String type, JSONObject op, OperateOption opt) {
        OperationResult result = new OperationResult();
        if ("close".equals(type)) {
            v.close();
        } else if ("refresh".equals(type)) {
            v.refresh();
        } else if (("newentry".equals(type) || "deleteentry".equals(type)) && v.getModel() instanceof FormModel) {
            FormModel m = (FormModel) v.getModel();
            String entry = op != null && op.getString("entry") != null ? op.getString("entry") : firstEntry(m);
            if ("newentry".equals(type)) {
                m.createNewEntryRow(entry);
            } else {
                Control grid = v.getControl(entry);
                int[] rows = grid instanceof EntryGrid ? ((EntryGrid) grid).getEntryState().getSelectedRows() : new int[0];
                if (rows.length == 0 && m.getEntryCurrentRowIndex(entry) >= 0) {
                    rows = new int[] {m.getEntryCurrentRowIndex(entry)};
                }
                for (int i = rows.length - 1; i >= 0; i--) {
                    m.deleteEntryRow(entry, rows[i]);
                }
            }
        } else {
            String entity = v.getModel() == null ? v.getFormId() : v.getModel().getDataEntityType().getName();
            result = execute(entity, key, type, op, v.getDataForOperation(), opt);
            if (result.isSuccess() && v.getModel() instanceof FormModel && ("save".equals(type) || "submit".equals(type))) {
                v.getModel().setDataChanged(false);
                if (v.getFormShowParameter().getStatus() == OperationStatus.ADDNEW) {
                    v.getFormShowParameter().setStatus(OperationStatus.EDIT);
                }
            }
        }
        return result;
    }

    private static String firstEntry(FormModel m) {
        for (IDataEntityProperty p : m.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                return p.getName();
            }
        }
        return null;
    }

    static JSONObject operation(JSONObject meta, String key) {
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        return ops == null ? null : ops.getJSONObject(key);
    }

    /** The operation of an entity without a form (OperationServiceHelper): plug-ins and data work. */
    public static OperationResult execute(String entity, String key, DynamicObject[] data, OperateOption option) {
        JSONObject op = operation(Meta.form(entity), key);
        String type = op != null && op.getString("type") != null ? op.getString("type") : key;
        return execute(entity, key, type, op, data, option == null ? OperateOption.create() : option);
    }

    private static OperationResult execute(String entity, String key, String type, JSONObject op, DynamicObject[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : Meta.strings(op, "plugins")) {
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) create(name);
            p.setOption(option);
            p.setOperateKey(key);
            plugins.add(p);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs(key);
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        ExtendedDataEntity[] ext = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            ext[i] = new ExtendedDataEntity(data[i], i);
        }
        AddValidatorsEventArgs add = new AddValidatorsEventArgs(key);
        plugins.forEach(p -> p.onAddValidators(add));
        java.util.Set<Integer> failed = new java.util.HashSet<>();
        for (AbstractValidator validator : add.getValidators()) {
            validator.setDataEntities(ext);
            validator.validate();
            result.getAllErrorOrValidateInfo().addAll(validator.getErrors());
            failed.addAll(validator.getErrorRows());
        }
        List<DynamicObject> valid = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            if (!failed.contains(i) && !failed.contains(-1)) {
                valid.add(data[i]);
            }
        }
        if (!failed.isEmpty()) {
            result.setSuccess(false);
            StringBuilder msg = new StringBuilder();
            result.getAllErrorOrValidateInfo().forEach(i -> msg.append(msg.length() == 0 ? "" : "; ").append(i.getMessage()));
            result.setMessage(msg.toString());
        }
        DynamicObject[] rows = valid.toArray(new DynamicObject[0]);
        if (rows.length == 0 && data.length > 0) {
            return result;
        }
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(key, rows);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(beforeArgs));
        if (beforeArgs.isCancel()) {
            result.setSuccess(false);
            result.setMessage(beforeArgs.getCancelMessage());
            return result;
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, rows);
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        for (DynamicObject d : rows) {
            if ("save".equals(type) || "submit".equals(type)) {
                Store.save(d);
            } else if ("delete".equals(type)) {
                Store.delete(entity, d.getPkValue());
            }
            result.getSuccessPkIds().add(d.getPkValue());
        }
        return result;
    }

    /** A value as one readable line: rows as {key=value}, references as their number or pk. */
    public static String text(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            DynamicObject d = (DynamicObject) v;
            return d.getDataEntityType() instanceof MainEntityType ? ref(d) : row(d);
        }
        if (v instanceof LocaleString || v instanceof String) {
            return v.toString().replace("\r", "").replace('\n', ' ');
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v).replace(" 00:00:00", "");
        }
        if (v instanceof Map) {
            StringBuilder s = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                s.append(s.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(text(e.getValue()));
            }
            return s.append('}').toString();
        }
        if (v instanceof Collection || v instanceof Object[]) {
            Collection<?> c = v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v);
            StringBuilder s = new StringBuilder("[");
            for (Object o : c) {
                s.append(s.length() > 1 ? ", " : "").append(text(o));
            }
            return s.append(']').toString();
        }
        return String.valueOf(v);
    }

    /** A reference: its number (or name) and pk. */
    private static String ref(DynamicObject d) {
        Object label = d.values().get("number");
        if (label == null) {
            label = d.values().get("name");
        }
        return label == null ? String.valueOf(d.getPkValue()) : text(label) + "#" + d.getPkValue();
    }

    /** A row: its set values, references and entries in short. */
    public static String row(DynamicObject d) {
        StringBuilder s = new StringBuilder("{");
        for (Map.Entry<String, Object> e : d.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection && d.getDataEntityType().getProperty(e.getKey()) instanceof MulBasedataProp) {
                List<Object> refs = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    refs.add(r.get("fbasedataid") instanceof DynamicObject ? ref(r.getDynamicObject("fbasedataid")) : r.get("fbasedataid"));
                }
                v = refs;
            }
            s.append(s.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(text(v));
        }
        return s.append('}').toString();
    }
}
