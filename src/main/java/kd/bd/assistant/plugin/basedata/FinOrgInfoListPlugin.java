/*
 * Customizes the bd_finorginfo tree list. City filters are limited to level 2, rows are sorted by
 * number then name, and logo paths are mapped through FinPicHelper as each page is fetched. The
 * batch and single "resin" operations open a bd_bebank list dialog whose result returns through
 * closedCallBack. On the first bind of a list that is not a lookup, a prompt offers to show rows
 * missing a bank category. The page-cache key KEY_BANKCATE marks that the prompt was handled, and
 * the tblrefresh button clears it so the prompt can show again.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bd.assistant.plugin.helper.FinPicHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.CodeRuleServiceHelper;

public class FinOrgInfoListPlugin extends StandardTreeListPlugin {
	public static final String TBL_SETCATE = "tblsetcate";
	public static final String TBL_FINTYPE = "tblfinorgtype";
	public static final String TBL_RESIN_BANK = "tblresin";
	/**
	 * Action id for the bd_bebank dialog's close callback.
	 */
	public static final String KEY_RESIN = "KEY_RESIN";
	/**
	 * Used both as the page-cache marker for the bank-category prompt and as that prompt's
	 * callback id.
	 */
	public static final String KEY_BANKCATE = "KEY_BANKCATE";

	@Override
	public void filterColumnSetFilter(SetFilterEvent args) {
		super.filterColumnSetFilter(args);
		final CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
		// Only the city.number filter column gets the level filter.
		if ("city.number".equals(filterCol.getFieldName())) {
			// 这里定义城市过滤器
			args.getQFilters().add(getCityFilter());
		}
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		final String fieldName = args.getFieldName();
		if ("city.id".equals(fieldName)) {
			// 设置城市等级过滤器
			args.getQfilters().add(getCityFilter());
		}
	}
	
	/**
	 * 列表按编码、名称排序
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		final BillList billList = this.getControl("billlistap");
		final String orderBy = String.format("%s, %s", "number", "name");
		billList.setOrderBy(orderBy);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		// 这里刷新一下设定的数据，以便和重新设定保持一致
		if (StringUtils.equals("tblrefresh", itemKey)) {
			// Removing the marker lets the next afterBindData count and prompt again.
			getPageCache().remove(KEY_BANKCATE);
		}
	}
	
	// 显示图片
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Wraps the data provider, so each fetched page is post-processed before it is shown.
		args.setListDataProvider(new ListDataProvider() {
			@Override
			public DynamicObjectCollection getData(int start, int limit) {
				final DynamicObjectCollection dataList = super.getData(start, limit);
				if (dataList.isEmpty()) {
					return dataList;
				}

				// Only the first row's type is checked, and the result is used for the whole page.
				if (!dataList.get(0).getDataEntityType().getProperties().containsKey("logo")) {// 存在该属性的时候更新
					return dataList;
				}
				for (DynamicObject data : dataList) {
					String logo = data.getString("logo");
					if (StringUtils.isNotEmpty(logo)) {
						// The stored logo is replaced in the returned row by FinPicHelper's path;
						// empty logos are left as they are.
						data.set("logo", FinPicHelper.getRealPath(logo));
					}
				}

				return dataList;
			}
		});
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String opKey = afterDoOperationEventArgs.getOperateKey();
		
		if (StringUtils.equals(opKey, "batchresin")) {
			/* 批量转入银行的检查，检查是否有编码规则，没有则提示，有则直接转入 */
			ORM orm = ORM.create();
			// 创建一个空的动态对象
			DynamicObject finOrgInfo = orm.newDynamicObject("bd_finorginfo");
			// The code-rule check runs against a new, empty bd_finorginfo object; only the batch
			// operation checks it.
			boolean exist = CodeRuleServiceHelper.isExist("bd_finorginfo", finOrgInfo, null);
			if (!exist) {
				String msg = ResManager.loadKDString("请先设置编码规则。", "FinOrgInfoListPlugin_0", "bd-assistant-formplugin", new Object[0]);
				getView().showTipNotification(msg);
			} else {
				showResInDialog(true);
			}

		} else if (StringUtils.equals(opKey, "singleresin")) {
			// The single operation opens a single-select dialog without the code-rule check.
			showResInDialog(false);
		} else if(StringUtils.equals(opKey, "showbankcate")) {
			ListShowParameter showPara = new ListShowParameter();
			showPara.setBillFormId("bd_bankcgsetting");
			showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(showPara);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		final String isFilterBankCate = getPageCache().get(KEY_BANKCATE);
		ListShowParameter sp = (ListShowParameter)getView().getFormShowParameter();
		// Once set, the marker is "" rather than null, so the prompt shows at most once until
		// tblrefresh removes it; lookup lists never prompt.
		if (isFilterBankCate == null && !sp.isLookUp()) {
			getPageCache().put(KEY_BANKCATE, "");
			ORM orm = ORM.create();
			// Counts rows matching the non-bank-category filter; the confirm dialog appears only
			// when that count is positive.
			int count = orm.count("bd_finorginfo", "bd_finorginfo", new QFilter[] { getNonBankCateFilter() });
			if (count > 0) {
				this.getView().showConfirm(
						String.format(
								ResManager.loadKDString(
										"%d条合作金融机构没有维护“银行类别”，会影响数据过滤和统计，立刻进行维护？","FinOrgInfoListPlugin_1", "bos-bd-formplugin", new Object[0]),
								count),
						MessageBoxOptions.YesNo, new ConfirmCallBackListener(KEY_BANKCATE, this));
			}
		}
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId =  event.getCallBackId();
		if (StringUtils.equals(KEY_BANKCATE, callBackId)) {
			// Only a Yes answer narrows the list to the counted rows and refreshes it.
			if (event.getResult().equals(MessageBoxResult.Yes)) {
				final BillList list = this.getControl("billlistap");
				list.setFilter(getNonBankCateFilter());
				list.refresh();
			}
		}
	}
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
	}
	
	private QFilter getCityFilter() {
		// 加一个城市等级的过滤条件
		return new QFilter("level", "=", 2);
	}
	
	private QFilter getNonBankCateFilter() {
		// Matches rows with bank_cate 0 whose finorgtype.type is "0" and whose enable is true.
		return new QFilter("bank_cate", "=", 0L)
				.and(new QFilter("finorgtype.type", "=", "0"))
				.and(new QFilter("enable", "=", Boolean.TRUE));
	}

	
	private void showResInDialog(boolean isMultiSelect) {
		// 将录入银行的数据过滤之后放入一个弹框。
		final ListShowParameter showPara = ShowFormHelper.createShowListForm("bd_bebank", isMultiSelect);

		// The close callback with KEY_RESIN sends the dialog's result to closedCallBack.
		showPara.setCloseCallBack(new CloseCallBack(this, KEY_RESIN));
		// 描述弹框的样式
		StyleCss css = new StyleCss();
		css.setWidth("1440px");
		css.setHeight("650px");
		showPara.getOpenStyle().setInlineStyleCss(css);

		// 向录入银行的已转入标识传参
		showPara.setCustomParam("resin", Boolean.TRUE);

		getView().showForm(showPara);
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

		String actionId = closedCallBackEvent.getActionId();
		if (StringUtils.equals(actionId, KEY_RESIN)) {
			final Object returnData = closedCallBackEvent.getReturnData();
			// A null return is ignored, so nothing is refreshed.
			if (returnData != null) {
				ListShowParameter sp = (ListShowParameter)getView().getFormShowParameter();
				//是否被查找
				if(sp.isLookUp()) {
				this.getView().returnDataToParent(returnData);
				this.getView().close();
				}else {
				this.getView().invokeOperation("refresh");
				}
			}
		}
	}
	

}
