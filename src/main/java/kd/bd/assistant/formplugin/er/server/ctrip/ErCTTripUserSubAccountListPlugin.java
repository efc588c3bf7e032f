/*
 * Lets a user change the sub-account name of several selected list rows in one step.
 * beforeItemClick blocks the batch button when no row is selected. itemClick opens the
 * er_batchedit_accountname dialog, passes this list's 'server' parameter to it and registers a
 * close callback under that same id. closedCallBack reloads the selected er_corpusersubaccount
 * records, writes the returned value into the field chosen by 'server', then saves and refreshes.
 * afterBindData shows the column picked by the same 'server' rule, so the visible column is the
 * one that gets edited.
 */
package kd.bd.assistant.formplugin.er.server.ctrip;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 说明：修改子账户
 * 
 */
public class ErCTTripUserSubAccountListPlugin extends AbstractListPlugin {

	/**
	 * Records failures from closedCallBack; the user is shown the trace id instead.
	 */
	private static Log logger = LogFactory.getLog(ErCTTripUserSubAccountListPlugin.class);

    /**
     * Toolbar item key checked by both beforeItemClick and itemClick.
     */
    private static final String BTN_BATCH = "batcheditaccountname";

    @Override
	public void registerListener(EventObject e) {
		// Only items of the toolbarap toolbar reach itemClick and beforeItemClick.
		this.addItemClickListeners(new String[] { "toolbarap" });
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if (!StringUtils.equals(itemKey, BTN_BATCH)) {
			return;
		}
        // 批量修改子账户
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object serverObj = customParams.get("server");

        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> params = new HashMap<>();
        // Passing 'server' on makes the dialog show and return the same field that closedCallBack
        // later writes.
        params.put("server", serverObj);
        formShowParameter.setCustomParams(params);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("er_batchedit_accountname");
		// This action id is the one closedCallBack checks, so it must stay equal to the string
		// used there.
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_batchedit_accountname"));
		// 以当前页面作为父页面
		formShowParameter.setParentPageId(this.getView().getPageId());
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		final IListView listView = (IListView) this.getView();
		if (evt.getItemKey().equals(BTN_BATCH)) {
			final ListSelectedRowCollection selectedRows = listView.getSelectedRows();
			final int selectedSize = selectedRows.size();
			// 为空时
			if (selectedSize == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据进行修改。",
						"ErCTTripUserSubAccountListPlugin_2", "fi-er-formplugin", new Object[0]));
				// Cancelling the click keeps the dialog from opening with an empty selection.
				evt.setCancel(Boolean.TRUE);
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String action = closedCallBackEvent.getActionId();
		try {
            // Callbacks from any other dialog are ignored.
            if (!action.equals("er_batchedit_accountname")) {
                return;
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object serverObj = customParams.get("server");
            Map<String,Object> returnData = (Map<String,Object>) closedCallBackEvent.getReturnData();
            // Return data is absent when the dialog closes without returning any; the edit dialog
            // returns data only from its OK button.
            if(returnData == null){
                return;
            }
            final IListView listView = (IListView) this.getView();
            final ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            Object editValue = returnData.get("editValue");
            // The dialog sends "" for a blank field, which passes this check, so an empty entry
            // clears the name on every selected row.
            if (Objects.isNull(editValue)) {
                return;
            }
            String waitUpdateValue = editValue.toString();
            // The selected rows are reloaded by primary key, fetching only id, modifytime and the
            // two name fields, and those loaded objects are what gets saved.
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            DynamicObject[] load = BusinessDataServiceHelper.load("er_corpusersubaccount", "id,modifytime,subaccountname,tripbizsubaccountname",
                    new QFilter[]{new QFilter("id","in",primaryKeyValues)});
            if (load == null || load.length==0){
                return;
            }
            for (DynamicObject dynamicObject:load){
                //子账号名
                dynamicObject.set(serverObj == null || "XIECHENG".equals(serverObj.toString())?"subaccountname":"tripbizsubaccountname",waitUpdateValue);
            }
            SaveServiceHelper.save(load);
            // The list is refreshed so that it shows the saved names.
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "OrderBillListForEM_2",
                    "fi-er-formplugin", new Object[0]));
		} catch (Exception e) {
			// 异常时给定提示
			logger.error("批量修改子账户error:", e);
			// The request's trace id fills the %s in the localized message, so the failure can be
			// found in the log.
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("批量修改失败,请查看traceId:%s",
					"ErCTTripUserSubAccountListPlugin_3", "fi-er-formplugin", new Object[0]), RequestContext.get().getTraceId()));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object serverObj = customParams.get("server");

		// Visibility is switched through the bill list control's view.
		BillList list = this.getControl("billlistap");
		if (serverObj == null || "XIECHENG".equals(serverObj.toString())) {
			list.getView().setVisible(Boolean.TRUE, new String[] { "subaccountname" });
			list.getView().setVisible(Boolean.FALSE, new String[] { "tripbizsubaccountname" });
		} else {
			list.getView().setVisible(Boolean.FALSE, new String[] { "subaccountname" });
			list.getView().setVisible(Boolean.TRUE, new String[] { "tripbizsubaccountname" });
		}
    }
}
