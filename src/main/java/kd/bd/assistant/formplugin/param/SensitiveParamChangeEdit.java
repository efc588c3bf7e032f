/*
 * Drives an edit form for changing one sensitive parameter, chosen in the header field
 * "changeparam", across organizations listed in the "entry" grid. Picking a row's change
 * organization loads that parameter's current value for it into "changebefore" and "beforeprop".
 * Editing "afterprop", "afterpropmul", "afterpropbox" or "custommin" rebuilds the row's
 * "changeafter" text. Lookups for "org" and "changeorg" are filtered by the organization-type
 * field tied to the parameter. Warning tips follow the bill status and are refreshed after binding
 * and after successful submit, unsubmit or audit. Switching the parameter while rows exist asks
 * for confirmation, and a Yes result deletes every row.
 */
package kd.bd.assistant.formplugin.param;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bd.assistant.plugin.enums.AppEnum;
import kd.bd.assistant.plugin.enums.BeiParamEnum;
import kd.bd.assistant.plugin.enums.BooleanEnum;
import kd.bd.assistant.plugin.helper.EmptyUtil;
import kd.bd.assistant.plugin.helper.TmcOrgDataHelper;
import kd.bd.assistant.plugin.helper.TmcParameterHelper;
import kd.bd.assistant.plugin.helper.TmcViewInputHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Registers itself as the F7 listener for both organization fields, so one beforeF7Select serves
 * both.
 */
public class SensitiveParamChangeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	/**
	 * A default header org is kept only if its boolean type flag for the current parameter is set.
	 * The flag's field name comes from getOrgTypeField; if it is false, the org is cleared.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if (EmptyUtil.isNoEmpty(org)) {
			String changeParam = (String) this.getModel().getValue("changeparam");
			DynamicObject currentOrg = BusinessDataServiceHelper.loadSingleFromCache(org.getPkValue(), "bos_org");
			String orgTypeField = TmcParameterHelper.getOrgTypeField(changeParam);
			boolean hasOrgType = currentOrg.getBoolean(orgTypeField);
			if (!hasOrgType) {
				this.getModel().setValue("org", null);
			}
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		// Tips are built before the custommin state is applied; both read only model values
		// already bound.
		super.afterBindData(e);
		initTipMsgInfo();
		enableCustomMin();
	}
	/**
	 * "shorttips" is hidden whenever getShortTips returns null or empty, which is every status
	 * except "B". The embedded "embedformap" control is then redrawn to show the new text.
	 */
	private void initTipMsgInfo() {
		TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "warntips", getWarnTips());
		String shortTips = getShortTips();
		TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "shorttips", shortTips);
		this.getView().setVisible(EmptyUtil.isNoEmpty(shortTips), "shorttips");
		this.getView().updateView("embedformap");
	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// The tips depend on "billstatus", which these three operations can change. Failed
		// operations and other keys leave the tips unchanged.
		if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
			if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey)) {
				initTipMsgInfo();
			}
		}
	}
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit changeOrg = this.getControl("changeorg");
		changeOrg.addBeforeF7SelectListener(this);
		BasedataEdit org = this.getControl("org");
		org.addBeforeF7SelectListener(this);
	}

	/**
	 * Status "A" gives the editing warning, "B" the approval warning, and any other status an
	 * empty string. Lines are joined with "\r".
	 */
	protected String getWarnTips() {
		String billStatus = (String) this.getModel().getValue("billstatus");
		String tipMsg = "";
		if ("A".equals(billStatus)) {
			tipMsg = ResManager.loadKDString("高风险警告：", "SensitiveParamChangeEdit_0", "bd-assistant-formplugin") + "\r"
					+ ResManager.loadKDString("您正在变更敏感参数，此参数将影响支付安全的风险控制。", "SensitiveParamChangeEdit_1",
				"bd-assistant-formplugin") + "\r" + ResManager.loadKDString(
				"错误设置可能导致支付风险上升，造成公司经济损失。请确保您完全理解参数变更的影响，谨慎修改。", "SensitiveParamChangeEdit_2", "bd-assistant-formplugin");

		} else if ("B".equals(billStatus)) {
			tipMsg = ResManager.loadKDString("高风险提示：", "SensitiveParamChangeEdit_3", "bd-assistant-formplugin") + "\r"
					+ ResManager.loadKDString("您正在审批敏感参数变更申请。", "SensitiveParamChangeEdit_4", "bd-assistant-formplugin")
					+ "\r" + ResManager.loadKDString(
							"此参数的变更将直接影响支付风险控制，不恰当的设置可能导致支付风险上升，造成公司经济损失。请严格审阅变更内容，确保符合公司安全策略和业务要求。", "SensitiveParamChangeEdit_5",
							"bd-assistant-formplugin");
		}
		return tipMsg;
	}
	protected String getShortTips() {
		String billStatus = (String) this.getModel().getValue("billstatus");
		// Returns null rather than an empty string outside status "B"; initTipMsgInfo treats both
		// as empty.
		return "B".equals(billStatus) ? ResManager.loadKDString("您的审批将承担决策权责。", "SensitiveParamDisclaimerPlugin_7", "bd-assistant-formplugin") : null;
	}
	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		super.beforePropertyChanged(e);
		String propName = e.getProperty().getName();
		// The prompt appears only when the grid already has rows. The rows are cleared later, in
		// confirmCallBack, and only if the user answers Yes.
		if (propName.equals("changeparam")) {
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
			if (EmptyUtil.isNoEmpty(entrys)) {
				ConfirmCallBackListener confirm = new ConfirmCallBackListener("changeparam", this);
				this.getView().showConfirm(ResManager.loadKDString("“变更参数”切换，将清除变更信息，是否确认切换？", "SensitiveParamChangeEdit_6", "bd-assistant-formplugin"), MessageBoxOptions.OKCancel, confirm);
			}
		}
	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Only the first entry of the change set is used, so each change is handled for a single
		// row.
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		switch (propName) {
		case "changeorg":
			setChangeBeforeInfo(rowIndex);
			break;
		case "custommin":
			// The custom option's display name joined with the minutes. For example, a custommin
			// of 5 gives "<custom name>,5".
			String changeAfter = BeiParamEnum.BEI_003_CUSTOM.getName() + "," + this.getModel().getValue("custommin", rowIndex);
			TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "changeafter", changeAfter, rowIndex);
			break;
		// A change to the single-choice value can switch a row to or from "custom", so custommin's
		// enabled state and visibility are recomputed.
		case "afterprop":
			setChangeAfterInfo(propName, rowIndex);
			enableCustomMin();
			break;
		case "afterpropmul":
		case "afterpropbox":
			setChangeAfterInfo(propName, rowIndex);
			break;
		}

	}

	/**
	 * Edits to any of the three after-value fields are refused while the row has no change
	 * organization. The message shows the row as index + 1, so row 0 appears as row 1. The cell is
	 * redrawn in both outcomes.
	 */
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		Control source = (Control) e.getSource();
		String key = source.getKey();
		Object value = e.getValue();
		if ((key.equals("afterprop") || key.equals("afterpropmul") || key.equals("afterpropbox")) && value != null) {
			int index = e.getRowIndex();
			DynamicObject changeOrg = (DynamicObject) this.getModel().getValue("changeorg", index);
			if (EmptyUtil.isEmpty(changeOrg)) {
				this.getView().showTipNotification(ResManager.loadKDString("第%s行，“变更组织”不能为空。", "SensitiveParamChangeEdit_7", "bd-assistant-formplugin", index + 1));
				e.setCancel(true);
			}
			getView().updateView(key, index);
		}
	}
	/**
	 * Does nothing if the row has no change organization or the stored parameter value is empty.
	 * Otherwise it writes a display text and a raw value for the row.
	 */
	private void setChangeBeforeInfo(int rowIndex) {
		String changeParam = (String) this.getModel().getValue("changeparam");
		DynamicObject changeOrg = (DynamicObject) this.getModel().getValue("changeorg", rowIndex);
		if (EmptyUtil.isNoEmpty(changeOrg)) {
			String changeBefore = null;
			String beforeProp = null;
			String appId = TmcParameterHelper.getAppId(changeParam);
			Object paramValue = TmcParameterHelper.getAppParameter(appId, changeOrg.getLong("id"), changeParam);
			if (EmptyUtil.isNoEmpty(paramValue)) {
				switch (changeParam) {
				// Comma-separated codes: for "A,,B" the blank piece is dropped, and the names of A
				// and B are joined with commas. The raw string is kept as beforeProp.
				case "bei014":
					String paramValueStr = (String) paramValue;
					beforeProp = paramValueStr;
					List<String> billStatusList = Stream.of(paramValueStr.split(",")).filter(StringUtils::isNotBlank)
							.collect(Collectors.toList());
					changeBefore = billStatusList.stream().map(s -> BeiParamEnum.getName(s))
							.collect(Collectors.joining(","));
					break;
				case "bei003":
					paramValueStr = (String) paramValue;
					changeBefore = BeiParamEnum.getName(paramValueStr);
					beforeProp = paramValueStr;
					// The custom option also carries the "bei009" integer for the same org. For
					// example, "custom" with bei009 = 10 gives beforeProp "custom,10".
					if ("custom".equals(paramValueStr)) {
						int minCtrl = TmcParameterHelper.getAppIntParameter(AppEnum.BEI.getId(),
								changeOrg.getLong("id"), "bei009");
						changeBefore = changeBefore + "," + minCtrl;
						beforeProp = beforeProp + "," + minCtrl;
					}
					break;
				case "landapproval":
					Boolean paramValueBool = (Boolean) paramValue;
					changeBefore = BooleanEnum.getName(Boolean.toString(paramValueBool));
					// Stored as "1"/"0", the same encoding that setChangeAfterInfo reads back from
					// "afterpropbox".
					beforeProp = paramValueBool ? "1" : "0";
					break;
				}
				// Any other parameter key leaves both values null, and those nulls are still
				// written.
				TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "changebefore", changeBefore, rowIndex);
				TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "beforeprop", beforeProp, rowIndex);
			}
		}
	}
	/**
	 * custommin is enabled only in rows whose "afterprop" is "custom". The column is visible if at
	 * least one row is custom, so an empty grid hides it.
	 */
	private void enableCustomMin() {
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			String afterProp = entry.getString("afterprop");
			this.getView().setEnable("custom".equals(afterProp), i, "custommin");
		}
		boolean containsCustom = entrys.stream().anyMatch(s -> "custom".equals(s.getString("afterprop")));
		this.getView().setVisible(containsCustom, "custommin");
	}
	/**
	 * Builds the display text for the edited after-value field and writes it to the same row's
	 * "changeafter".
	 */
	private void setChangeAfterInfo(String propName, int rowIndex) {
		String changeValue = (String) this.getModel().getValue(propName, rowIndex);
		String changeAfter = "";
		switch (propName) {
		case "afterprop":
			changeAfter = BeiParamEnum.getName(changeValue);
			if (BeiParamEnum.BEI_003_CUSTOM.getValue().equals(changeValue)) {
				// The cast needs a non-null custommin value on that row.
				int customMin = (int) this.getModel().getValue("custommin", rowIndex);
				changeAfter = changeAfter + "," + customMin;
			}
			break;
		case "afterpropmul":
			// The whole-string lookup is replaced by per-code names whenever the value is
			// non-empty. The code list is handled as in setChangeBeforeInfo's "bei014" case.
			changeAfter = BeiParamEnum.getName(changeValue);
			if (EmptyUtil.isNoEmpty(changeValue)) {
				List<String> billStatusList = Stream.of(changeValue.split(",")).filter(StringUtils::isNotBlank)
						.collect(Collectors.toList());
				changeAfter = billStatusList.stream().map(s -> BeiParamEnum.getName(s))
						.collect(Collectors.joining(","));
			}
			break;
		case "afterpropbox":
			// "1" maps to "true"; anything else, including null, maps to "false".
			changeValue = "1".equals(changeValue) ? "true" : "false";
			changeAfter = BooleanEnum.getName(changeValue);
			break;
		}
		TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "changeafter", changeAfter, rowIndex);
	}
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String name = ((Control) event.getSource()).getKey();
		String changeParam = (String) this.getModel().getValue("changeparam");
		long orgViewId = TmcParameterHelper.getOrgViewTypeId(changeParam);
		ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
		// Candidates are the header org's subordinate orgs in the parameter's org view, plus the
		// header org itself, minus every org already chosen in any row. For example, with header
		// 100 and subordinates 101 and 102, and 101 used in a row, the list is 102 and 100. No
		// filter is added when the header org is empty.
		if ("changeorg".equals(name)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("org");
			if (EmptyUtil.isNoEmpty(org)) {
				DynamicObjectCollection entrys = this.getModel().getEntryEntity("entry");
				List<Long> selectIdList = entrys.stream().filter(s -> EmptyUtil.isNoEmpty(s.getDynamicObject("changeorg"))).map(s -> s.getDynamicObject("changeorg").getLong("id")).collect(Collectors.toList());
				List<Long> secondOrgIds = TmcOrgDataHelper.getSecondOrgIds(orgViewId, org.getLong("id"), false, true);
				// The returned list is changed in place here and by removeAll below.
				secondOrgIds.add(org.getLong("id"));
				if(EmptyUtil.isNoEmpty(selectIdList)) {
					secondOrgIds.removeAll(selectIdList);
				}
				QFilter filter = new QFilter("id", "in", secondOrgIds);
				showParameter.getListFilterParameter().getQFilters().add(filter);
			}
		} else if ("org".equals(name)) {
			// Header org choices are limited to enabled orgs that have the parameter's type flag
			// set to "1".
			QFilter filter = new QFilter(TmcParameterHelper.getOrgTypeField(changeParam), "=", "1").and("enable", "=", "1");
			showParameter.getListFilterParameter().getQFilters().add(filter);
		}
	}
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		EntryProp entryProp = e.getEntryProp();
		String entryName = entryProp.getName();
		// Only the first added row of the grid is handled. Its change organization is cleared
		// through the helper that skips property-change events, so propertyChanged does not call
		// setChangeBeforeInfo.
		if ("entry".equals(entryName)) {
			RowDataEntity currow = e.getRowDataEntities()[0];
			int curIndex = currow.getRowIndex();
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "changeorg", null, curIndex);
		}
	}
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if ("changeparam".equals(callBackId)) {
			if (MessageBoxResult.Yes.toString().equals(e.getResultValue())) {
				// Removes all rows of the grid, including their before and after values.
				this.getModel().deleteEntryData("entry");
			}
		}
	}
	
}
