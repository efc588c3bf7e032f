// Stand-in machinery: the runner. It reads a scenario (session, settings, store rows, SQL, the form to
// open and the user's steps), opens the form by number, takes the steps on the form on top, prints every
// line the views are told, and at the end the data of the open forms, the store rows that changed and the
// H2 rows that the run inserted or changed.
package kd.bos.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.IBasedataController;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public final class FormRunner {
    static {
        // POI logs through log4j-api; the simple logger keeps the run's output free of its start-up warning.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private FormRunner() {
    }

    public static void main(String[] args) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        run(text, true);
    }

    /** Runs a scenario and returns the lines printed (not echoed to stdout). */
    public static List<String> run(String scenarioJson) {
        return run(scenarioJson, false);
    }

    public static List<String> run(String scenarioJson, boolean echo) {
        JSONObject s = JSON.parseObject(scenarioJson, Feature.OrderedField);
        reset(s.getJSONObject("settings"), echo);
        JSONObject session = s.getJSONObject("session");
        if (session != null) {
            Session.set(session.containsKey("user") ? session.getLongValue("user") : 1L,
                    session.containsKey("org") ? session.getLongValue("org") : 1L, session.getString("lang"));
        }
        JSONObject rows = s.getJSONObject("rows");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                Store.put(entity, rows.getJSONArray(entity));
            }
        }
        Object sql = s.get("sql");
        if (sql instanceof JSONArray) {
            for (Object statement : (JSONArray) sql) {
                Sql.run(statement.toString());
            }
        } else if (sql != null) {
            Sql.run(sql.toString());
        }
        Sql.markSetUp();
        if (s.get("open") != null) {
            guard(() -> open(s.get("open"), null));
        }
        JSONArray steps = s.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            Out.print("> " + step.toJSONString());
            guard(() -> step(step));
        }
        for (FormView v : new ArrayList<>(Host.openViews())) {
            guard(v::dump);
        }
        for (Map.Entry<String, Map<Object, DynamicObject>> e : Store.changed().entrySet()) {
            for (Map.Entry<Object, DynamicObject> r : e.getValue().entrySet()) {
                Out.print("[store] " + e.getKey() + " " + r.getKey() + ": " + (r.getValue() == null ? "deleted" : Host.row(r.getValue())));
            }
        }
        for (String row : Sql.changedRows()) {
            Out.print("[h2] " + row);
        }
        return new ArrayList<>(Out.lines());
    }

    /** Clears everything a run leaves behind: log, store, session, H2, open forms, caches. */
    public static void reset(JSONObject settings, boolean echo) {
        Out.reset(echo);
        Store.reset();
        Session.reset(settings);
        Sql.reset();
        Host.reset();
        ThreadCache.clear();
        CacheFactory.reset();
    }

    private static void guard(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException | Error e) {
            FormView top = Host.top();
            String msg = (top == null ? "" : "[" + top.getFormId() + "] ") + "error: " + e.getClass().getSimpleName()
                    + (e.getMessage() == null ? "" : ": " + e.getMessage());
            Out.print(msg.replace('\n', ' '));
        }
    }

    /** Opens the form of an open spec ({"form": number, ...} or just the number) on top of parent. */
    public static FormView open(Object spec, FormView parent) {
        JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
        if (!(spec instanceof JSONObject)) {
            o.put("form", String.valueOf(spec));
        }
        FormView p = parent;
        if (o.get("parent") != null) {
            p = open(o.get("parent"), parent);
        }
        FormShowParameter param = param(o);
        JSONObject cache = o.getJSONObject("pageCache");
        if (cache != null) {
            Map<String, String> values = new LinkedHashMap<>();
            for (String k : cache.keySet()) {
                values.put(k, cache.getString(k));
            }
            Host.presetPageCache(values);
        }
        if (o.get("copy") != null && !Host.isList(param)) {
            DynamicObject src = Store.load(Meta.entityOf(param.getFormId()), o.get("copy"));
            return Host.openForm(param, p, src);
        }
        FormView v = Host.open(param, p);
        if (o.get("selected") != null && v != null) {
            JSONObject select = new JSONObject();
            select.put("select", o.get("selected"));
            ListHost.step(v, select);
        }
        return v;
    }

    /** The show parameter of an open spec: a list, bill or base data, or a plain form parameter. */
    public static FormShowParameter param(JSONObject o) {
        String form = o.getString("form");
        String kind = Meta.kind(form);
        FormShowParameter p;
        if (o.get("entity") != null || "list".equals(kind) || "treelist".equals(kind)) {
            ListShowParameter l = new ListShowParameter();
            l.setBillFormId(o.get("entity") != null ? o.getString("entity") : Meta.entityOf(form));
            l.setLookUp(o.getBooleanValue("lookup"));
            if (o.get("multi") != null) {
                l.setMultiSelect(o.getBooleanValue("multi"));
            }
            if (o.get("useOrg") != null) {
                l.setUseOrgId(o.getLongValue("useOrg"));
            }
            for (String f : Meta.strings(o, "filters")) {
                l.getListFilterParameter().getQFilters().add(QFilter.of(f));
            }
            p = l;
        } else if ("base".equals(kind)) {
            p = new BaseShowParameter();
        } else if ("bill".equals(kind)) {
            p = new BillShowParameter();
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(form);
        Object pk = o.get("pk");
        if (p instanceof BillShowParameter && pk != null) {
            ((BillShowParameter) p).setPkId(Store.key(pk));
        }
        String status = o.getString("status");
        p.setStatus(status != null ? OperationStatus.valueOf(status) : pk != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        JSONObject meta = Meta.form(form);
        p.setAppId(o.getString("appId") != null ? o.getString("appId") : meta == null ? null : meta.getString("app"));
        if (o.getString("caption") != null) {
            p.setCaption(o.getString("caption"));
        }
        if (o.getString("parentFormId") != null) {
            p.setParentFormId(o.getString("parentFormId"));
        }
        JSONObject params = o.getJSONObject("customParams");
        if (params != null) {
            for (String k : params.keySet()) {
                p.setCustomParam(k, java(params.get(k)));
            }
        }
        return p;
    }

    /** A scenario value as plain Java: whole numbers as Long, objects as maps, arrays as lists. */
    public static Object java(Object v) {
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                m.put(e.getKey(), java(e.getValue()));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                l.add(java(o));
            }
            return l;
        }
        return v;
    }

    /** Takes one step on the form on top; unknown kinds go to ListHost. */
    public static void step(JSONObject step) {
        FormView v = Host.top();
        if (step.containsKey("open")) {
            open(step.get("open"), v);
        } else if (step.containsKey("confirm")) {
            if (!Host.answer(step.getString("confirm"))) {
                Out.print("no confirm waits");
            }
        } else if (v == null) {
            Out.print("no form open");
        } else if (step.containsKey("link") && v.getClass() != FormView.class && ListHost.step(v, step)) {
            return;
        } else if (step.containsKey("set")) {
            set(v, step.getString("set"), step.get("value"), row(step));
        } else if (step.containsKey("click")) {
            click(v, step.getString("click"));
        } else if (step.containsKey("item")) {
            item(v, step.getString("item"), step.getString("toolbar"));
        } else if (step.containsKey("op")) {
            OperateOption option = OperateOption.create();
            JSONObject vars = step.getJSONObject("option");
            for (String k : vars == null ? new java.util.HashSet<String>() : vars.keySet()) {
                option.setVariableValue(k, vars.getString(k));
            }
            Host.invokeOperation(v, step.getString("op"), option);
        } else if (step.containsKey("f7")) {
            f7(v, step.getString("f7"), row(step), step.get("select"));
        } else if (step.containsKey("lookup")) {
            lookup(v, step.getString("lookup"), step.getString("text"), row(step), step.get("select"));
        } else if (step.containsKey("link")) {
            link(v, step.getString("link"));
        } else if (step.containsKey("addRow")) {
            for (int i = 0; i < Math.max(1, step.getIntValue("count")); i++) {
                model(v).createNewEntryRow(step.getString("addRow"));
            }
        } else if (step.containsKey("deleteRow")) {
            model(v).deleteEntryRow(step.getString("deleteRow"), row(step));
        } else if (step.containsKey("selectEntry")) {
            JSONArray rows = step.getJSONArray("rows");
            int[] r = new int[rows == null ? 0 : rows.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = rows.getIntValue(i);
            }
            ((EntryGrid) v.getControl(step.getString("selectEntry"))).selectRows(r);
            if (r.length > 0) {
                model(v).setEntryCurrentRowIndex(step.getString("selectEntry"), r[0]);
            }
        } else if (step.containsKey("close")) {
            if (step.containsKey("returnData")) {
                v.returnDataToParent(java(step.get("returnData")));
            }
            v.close();
        } else if (step.containsKey("custom")) {
            Control c = v.getControl(step.getString("custom"));
            CustomEventArgs e = new CustomEventArgs(c == null ? v : c, step.getString("custom"), step.getString("eventName"),
                    step.get("eventArgs") == null ? null : step.get("eventArgs").toString());
            Host.fire(v, p -> p.customEvent(e));
        } else if (step.containsKey("copy")) {
            FormShowParameter p = param(copySpec(v));
            Host.openForm(p, v, model(v).getDataEntity());
        } else if (!ListHost.step(v, step)) {
            Out.print("unknown step: " + step.toJSONString());
        }
    }

    private static JSONObject copySpec(FormView v) {
        JSONObject o = new JSONObject();
        o.put("form", v.getFormId());
        o.put("appId", v.getFormShowParameter().getAppId());
        o.put("status", "ADDNEW");
        return o;
    }

    private static int row(JSONObject step) {
        return step.containsKey("row") ? step.getIntValue("row") : -1;
    }

    private static FormModel model(FormView v) {
        return (FormModel) v.getModel();
    }

    /** An entry field's row (row >= 0) becomes its entry's current row. */
    private static void focus(FormModel m, String key, int row) {
        String entry = m.entryOf(key);
        if (entry != null && row >= 0) {
            m.setEntryCurrentRowIndex(entry, row);
        }
    }

    /** The user types a value: beforeFieldPostBack (may cancel), then the model's setValue. */
    static void set(FormView v, String key, Object value, int row) {
        Control c = v.getControl(key);
        if (c instanceof FilterGrid) {
            ((FilterGrid) c).getFilterGridState().setFilterCondition(JSON.parseObject(String.valueOf(value), FilterCondition.class));
            return;
        }
        FormModel m = model(v);
        IDataEntityProperty p = m.getProperty(key);
        focus(m, key, row);
        Object val = java(value);
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(c == null ? v : c, val, row);
        Host.fire(v, pl -> pl.beforeFieldPostBack(e));
        if (e.isCancel()) {
            v.print("set " + key + " cancelled");
            return;
        }
        if (p == null) {
            v.print("error: no field " + key);
            return;
        }
        m.setValue(key, val, row);
    }

    static void click(FormView v, String key) {
        Control c = v.getControl(key);
        if (c == null) {
            v.print("error: no control " + key);
            return;
        }
        EventObject e = new EventObject(c);
        for (ClickListener l : receivers(v, c instanceof Button ? ((Button) c).getClickListeners() : null, ClickListener.class)) {
            l.click(e);
        }
        String op = controlOperation(v, key);
        if (op != null && !v.isClosed()) {
            Host.invokeOperation(v, op, null);
        }
    }

    /** The operation a button or toolbar item runs: "operation" of its controls entry, else an operation of the same key. */
    private static String controlOperation(FormView v, String key) {
        JSONObject controls = v.getMeta().getJSONObject("controls");
        Object spec = controls == null ? null : controls.get(key);
        if (spec instanceof JSONObject && ((JSONObject) spec).getString("operation") != null) {
            return ((JSONObject) spec).getString("operation");
        }
        return Host.operation(v.getMeta(), key) != null ? key : null;
    }

    static void item(FormView v, String key, String toolbarKey) {
        String tb = toolbarKey;
        JSONObject controls = v.getMeta().getJSONObject("controls");
        if (tb == null && controls != null) {
            Object spec = controls.get(key);
            if (spec instanceof JSONObject) {
                tb = ((JSONObject) spec).getString("toolbar");
            }
            for (String k : controls.keySet()) {
                if (tb == null && "toolbar".equals(controls.getString(k))) {
                    tb = k;
                }
            }
        }
        Control c = tb == null ? null : v.getControl(tb);
        Object source = c == null ? v : c;
        List<ItemClickListener> receivers = receivers(v, c instanceof Toolbar ? ((Toolbar) c).getItemClickListeners() : null,
                ItemClickListener.class);
        String op = controlOperation(v, key);
        BeforeItemClickEvent before = new BeforeItemClickEvent(source, key, op);
        for (ItemClickListener l : receivers) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            v.print("item " + key + " cancelled");
            return;
        }
        ItemClickEvent e = new ItemClickEvent(source, key, op);
        for (ItemClickListener l : receivers) {
            l.itemClick(e);
        }
        if (op != null && !v.isClosed()) {
            Host.invokeOperation(v, op, null);
        }
    }

    /** An F7: beforeF7Select (may cancel), the F7 list shown and closed, then the chosen pks set and afterF7Select. */
    static void f7(FormView v, String key, int row, Object select) {
        FormModel m = model(v);
        IDataEntityProperty p = m.getProperty(key);
        String entity = p instanceof BasedataProp ? ((BasedataProp) p).entityFor(m.rowOf(key, row))
                : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
        if (entity == null) {
            v.print("error: no base data field " + key);
            return;
        }
        focus(m, key, row);
        Control c = v.getControl(key);
        ListShowParameter lp = ShowFormHelper.createShowListForm(entity, p instanceof MulBasedataProp);
        lp.setAppId(v.getFormShowParameter().getAppId());
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(c, p, lp);
        for (BeforeF7SelectListener l : receivers(v, c instanceof BasedataEdit ? ((BasedataEdit) c).getBeforeF7SelectListeners() : null,
                BeforeF7SelectListener.class)) {
            l.beforeF7Select(before);
        }
        if (before.isCancel()) {
            v.print("f7 " + key + " cancelled");
            return;
        }
        v.print("f7 " + key + ": " + Host.describe(lp) + " filters=" + lp.getListFilterParameter().getQFilters()
                + (lp.getListFilterParameter().getFilter() == null ? "" : " filter=" + lp.getListFilterParameter().getFilter())
                + (lp.getTreeFilterParameter().getQFilters().isEmpty() ? "" : " treeFilters=" + lp.getTreeFilterParameter().getQFilters()));
        FormView list = Host.open(lp, v);
        if (list != null && !list.isClosed()) {
            list.close();
        }
        if (select == null) {
            return;
        }
        m.setValue(key, java(select), row);
        AfterF7SelectEvent after = new AfterF7SelectEvent(c);
        for (AfterF7SelectListener l : receivers(v, c instanceof BasedataEdit ? ((BasedataEdit) c).getAfterF7SelectListeners() : null,
                AfterF7SelectListener.class)) {
            l.afterF7Select(after);
        }
    }

    /** Listeners registered on the control, then the view's plug-ins of that listener type, each once. */
    private static <T> List<T> receivers(FormView v, List<? extends T> registered, Class<T> type) {
        List<T> list = registered == null ? new ArrayList<>() : new ArrayList<>(registered);
        for (AbstractFormPlugin p : v.plugins) {
            if (type.isInstance(p) && !list.contains(p)) {
                list.add(type.cast(p));
            }
        }
        return list;
    }

    /** A fuzzy look-up typed into a base data field: the controllers of the referenced entity add filters. */
    static void lookup(FormView v, String key, String text, int row, Object select) {
        FormModel m = model(v);
        IDataEntityProperty p = m.getProperty(key);
        if (!(p instanceof BasedataProp)) {
            v.print("error: no base data field " + key);
            return;
        }
        String entity = ((BasedataProp) p).getBaseEntityId();
        Control c = v.getControl(key);
        List<QFilter> filters = new ArrayList<>();
        for (String name : Meta.strings(Meta.form(entity), "controllers")) {
            BaseDataCustomControllerEvent e = new BaseDataCustomControllerEvent(c, BasedataControllerSourceEnum.FUZZY);
            ((IBasedataController) Host.create(name)).buildBaseDataCoreFilter(e);
            filters.addAll(e.getQFilters());
        }
        List<String> found = new ArrayList<>();
        for (DynamicObject r : Store.all(entity)) {
            String number = r.getString("number");
            String name = r.getString("name");
            boolean hit = text == null || number != null && number.contains(text) || name != null && name.contains(text);
            if (hit && Query.matches(r, filters.toArray(new QFilter[0]))) {
                found.add(Host.text(r));
            }
        }
        v.print("lookup " + key + " '" + (text == null ? "" : text) + "' filters=" + filters + ": " + found);
        if (select != null) {
            m.setValue(key, java(select), row);
        }
    }

    /** A hyperlink on a form field: hyperLinkClick on the plug-ins that listen to hyperlinks. */
    static void link(FormView v, String key) {
        Control c = v.getControl(key);
        HyperLinkClickEvent e = new HyperLinkClickEvent(c == null ? v : c, key);
        for (AbstractFormPlugin p : v.plugins) {
            if (p instanceof HyperLinkClickListener) {
                ((HyperLinkClickListener) p).hyperLinkClick(e);
            }
        }
    }
}
