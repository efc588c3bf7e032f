// Stand-in machinery: the view of an open form. It records and prints (kd.bos.standin.Out) every call
// a plug-in makes on it, keeps the page cache, the controls and the plug-ins of the form.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormView implements IFormView {
    protected final String formId;
    protected final String pageId;
    protected final FormShowParameter showParameter;
    protected final JSONObject meta;
    protected final FormView parent;
    protected IDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final PageCache pageCache = new PageCache();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    /** Recorded states per control key: "visible", "enable", "lock", "caption" ... -> last value. */
    protected final Map<String, Map<String, Object>> states = new LinkedHashMap<>();
    protected Object returnData;
    protected boolean closed;

    public FormView(FormShowParameter param, FormView parent) {
        this.showParameter = param;
        this.formId = param.getFormId();
        this.parent = parent;
        if (param.getPageId() == null) {
            param.setPageId(Host.newPageId());
        }
        this.pageId = param.getPageId();
        if (parent != null && param.getParentPageId() == null) {
            param.setParentPageId(parent.getPageId());
        }
        if (parent != null && param.getParentFormId() == null) {
            param.setParentFormId(parent.getFormId());
        }
        this.meta = Meta.form(formId) == null ? new JSONObject(true) : Meta.form(formId);
        pageCache.put(Host.takePageCache());
        Host.register(this);
    }

    public void print(String line) {
        Out.print("[" + formId + "] " + line);
    }

    public JSONObject getMeta() {
        return meta;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getState(String key, String state) {
        Map<String, Object> s = states.get(key);
        return s == null ? null : s.get(state);
    }

    public void record(String state, Object value, String... keys) {
        for (String key : keys) {
            states.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(state, value);
        }
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formId;
    }

    @Override
    public String getFormId() {
        return formId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = createControl(key);
            controls.put(key, c);
        }
        return (T) c;
    }

    /** Creates the control of a key from the metadata (controls, fields, entries); list views add their own. */
    protected Control createControl(String key) {
        return Host.createControl(this, key);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return parent;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    /**
     * Only IPageCache is served here, and any other type gives null, whereas the platform's view
     * also hands out its other services, such as the client view proxy.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        return null;
    }

    /**
     * The platform's view sends the visibility change to the client page, but this one only
     * records it in states and prints a line.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("visible", visible, keys);
        print("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("enable", enable, keys);
        print("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            record("enable", enable, key + "#" + row);
        }
        print("enable " + enable + " row " + row + ": " + String.join(",", keys));
    }

    /**
     * The platform shows these notifications to the user, but here each one is only printed with
     * the form's number in front.
     */
    @Override
    public void showTipNotification(String msg) {
        print("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        print("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        print("success: " + msg);
    }

    public void showMessage(String msg) {
        print("message: " + msg);
    }

    public void showMessage(String msg, String detail, MessageTypes type) {
        print("message: " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail.replace('\n', ' ').replace("\r", "")));
    }

    public void showConfirm(String msg, MessageBoxOptions options) {
        print("confirm: " + msg);
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        print("confirm(" + (listener == null ? "" : listener.getCallBackId()) + "): " + msg);
        if (listener != null) {
            Host.pendConfirm(this, listener);
        }
    }

    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    @Override
    public void showForm(FormShowParameter param) {
        Host.showForm(this, param);
    }

    /**
     * No client page is refreshed here, and the call only prints which field or row would be
     * redrawn.
     */
    @Override
    public void updateView(String key) {
        print("updateView " + key);
    }

    @Override
    public void updateView(String key, int row) {
        print("updateView " + key + " row " + row);
    }

    @Override
    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, null);
    }

    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        print("invokeOperation " + key + (option == null || option.getVariables().isEmpty() ? "" : " option=" + option.getVariables()));
        return Host.invokeOperation(this, key, option);
    }

    /**
     * The platform pushes the target view's pending actions to the client, but this stub only
     * prints the target's form number.
     */
    public void sendFormAction(IFormView target) {
        print("sendFormAction " + (target == null ? "null" : target.getFormId()));
    }

    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        print("updateControlMetadata " + key + ": " + Host.text(metadata));
    }

    /** The work of an operation after beforeDoOperation; list views override it for their own types. */
    public OperationResult doOperation(String key, String type, JSONObject operation, OperateOption option) {
        return Host.formOperation(this, key, type, operation, option);
    }

    /** Prints the data of the form (header, entry rows); the runner calls it after the last step. */
    public void dump() {
        if (!(model instanceof FormModel)) {
            return;
        }
        DynamicObject data = model.getDataEntity();
        DynamicObject header = new DynamicObject(data.getDataEntityType());
        List<String> entries = new ArrayList<>();
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (data.getDataEntityType().getProperty(e.getKey()) instanceof EntryProp) {
                entries.add(e.getKey());
            } else {
                header.values().put(e.getKey(), e.getValue());
            }
        }
        print("data" + (model.getDataChanged() ? " (changed)" : "") + ": " + Host.row(header));
        for (String entry : entries) {
            int i = 0;
            for (DynamicObject row : model.getEntryEntity(entry)) {
                print(entry + "[" + i++ + "]: " + Host.row(row));
            }
        }
    }

    /** The selected list rows an operation gets (null on a form); list views override it. */
    public ListSelectedRowCollection getSelectedRowsForOperation() {
        return null;
    }

    /** The rows an operation works on: the form's data; list views override it. */
    public DynamicObject[] getDataForOperation() {
        return model == null ? new DynamicObject[0] : new DynamicObject[] {model.getDataEntity()};
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        print("returnDataToParent: " + Host.text(data));
    }

    @Override
    public void close() {
        Host.close(this);
    }

    /** Reloads the data of the form (operation "refresh"); list views override it. */
    public void refresh() {
        Host.refresh(this);
    }

    /** The page cache of a view: one store shared by the view and its plug-ins. */
    public static class PageCache implements IPageCache {
        private final Map<String, String> values = new LinkedHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        public void put(Map<String, String> map) {
            values.putAll(map);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return values;
        }
    }
}
