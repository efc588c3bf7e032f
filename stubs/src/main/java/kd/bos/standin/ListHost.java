// Stand-in machinery: opening a list, tree list or F7 list (the events in order) and the list-only steps of a scenario.
package kd.bos.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;

public final class ListHost {
    private ListHost() {
    }

    /**
     * Opens a list, tree list or F7 list form on top of parent (null for the first form): preOpenForm,
     * loadCustomControlMetas, registerListener, initialize, createNewData, afterCreateNewData, for a tree list
     * initializeTree and refreshNode of the root, beforeCreateListColumns, filterContainerInit, then the bind:
     * beforeBindData, setFilter, beforeCreateListDataProvider, packageData of each cell, afterBindData.
     */
    public static FormView open(FormShowParameter param, FormView parent) {
        ListFormView v = new ListFormView(ListFormView.listParameter(param), parent);
        FormModel model = new FormModel(v, v.modelType());
        v.setModel(model);
        Host.addPlugins(v, v.pluginNames());
        Host.push(v);
        v.setTreeListViews();
        if (!Host.preOpen(v)) {
            return null;
        }
        Host.createNewData(v, model);
        v.open();
        return v;
    }

    /**
     * Runs a list step on the top view; false when it is no list step (or the top view is no list).
     * {"select": [pks]} (on a form: "list" names its list control, default billlistap), {"pick": [pks]} (select, return the rows to the parent and close), {"node": id},
     * {"refreshNode": id}, {"search": {"FieldName": [..], "Value": [..]}, "scheme": [{...}]}, {"filterF7": field},
     * {"openBill": pk or null, "status": "VIEW"}, {"export": true}, {"link": field, "row": n}.
     */
    @SuppressWarnings("unchecked")
    public static boolean step(FormView top, JSONObject step) {
        Object pks = FormRunner.java(step.containsKey("select") ? step.get("select") : step.get("pick"));
        List<Object> pkList = pks instanceof List ? (List<Object>) pks : pks == null ? new ArrayList<>() : List.of(pks);
        if (!(top instanceof ListFormView)) {
            Control c = step.containsKey("select") ? top.getControl(step.getString("list") != null ? step.getString("list") : "billlistap") : null;
            if (c instanceof BillList) {
                ((BillList) c).select(pkList);
                top.print("selected " + c.getKey() + ": " + Host.text(((BillList) c).getSelectedRows().getPrimaryKeyValues()));
            }
            return c instanceof BillList;
        }
        ListFormView v = (ListFormView) top;
        if (step.containsKey("select") || step.containsKey("pick")) {
            v.select(pkList);
            if (step.containsKey("pick")) {
                v.returnDataToParent(v.getSelectedRows());
                v.close();
            }
        } else if (step.containsKey("node") || step.containsKey("refreshNode")) {
            if (v.getTreeModel() == null) {
                v.print("error: no tree");
            } else if (step.containsKey("node")) {
                v.clickNode(step.getString("node"));
            } else {
                v.refreshNode(step.getString("refreshNode"));
                v.printTree();
            }
        } else if (step.containsKey("search")) {
            JSONArray scheme = step.getJSONArray("scheme");
            v.search((Map<String, List<Object>>) FormRunner.java(step.get("search")),
                    scheme == null ? null : (List<Map<String, List<Object>>>) FormRunner.java(scheme));
        } else if (step.containsKey("filterF7")) {
            v.filterF7(step.getString("filterF7"));
        } else if (step.containsKey("openBill")) {
            Object pk = step.get("openBill");
            boolean isNew = Store.DynamicObjectKey.isEmpty(pk) || "new".equals(pk);
            v.showBill(isNew ? null : Store.key(pk), step.getString("status") != null ? OperationStatus.valueOf(step.getString("status"))
                    : isNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        } else if (step.containsKey("export")) {
            try {
                v.export();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else if (step.containsKey("link")) {
            v.link(step.getString("link"), step.containsKey("row") ? step.getIntValue("row") : 0);
        } else {
            return false;
        }
        return true;
    }
}
