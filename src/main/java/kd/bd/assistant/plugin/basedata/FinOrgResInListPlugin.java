/*
 * Turns the financial institution list into an import picker when it is opened with the custom
 * parameter "resin". In that mode the OK button is hidden, the import button and link are shown,
 * and clicking the button runs the "resin" operation. After a successful import it reports how
 * many records came in, names any imported records left with bank_cate 0, returns the successful
 * primary keys to the parent view and closes. In lookup mode during an import, clicking the number
 * hyperlink does nothing.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 金融机构信息引入列表插件
 *
 */
public class FinOrgResInListPlugin extends AbstractListPlugin {
	public static final String BTN_OK = "btnok";
	public static final String BTN_RESIN = "btn_resin";
	/**
	 * "resin" is both the custom parameter key that switches on import mode and the operation key
	 * that the button invokes and afterDoOperation checks.
	 */
	public static final String RESIN = "resin";
	public static final String RESINLINK = "resinlink";

	public void initialize() {
		super.initialize();
		ListShowParameter showPara = (ListShowParameter) getView().getFormShowParameter();
		Object resin = showPara.getCustomParam(RESIN);
		// Any non-null value switches on import mode; the value itself is never read.
		boolean isResIn = resin != null;
		getView().setVisible(!isResIn, new String[] { BTN_OK });
		getView().setVisible(isResIn, new String[] { BTN_RESIN, RESINLINK });
		Button resinBtn = (Button) getControl(BTN_RESIN);
		// The control may not exist on this list layout, so no listener is attached when it is
		// missing.
		if (resinBtn == null)
			return;
		resinBtn.addClickListener(new ClickListener() {
			public void click(EventObject evt) {
				getView().invokeOperation(RESIN);
			}
		});
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		if (StringUtils.equals("number", fieldName)) {
			ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
			boolean lookUp = formShowParameter.isLookUp();
			Object resin = formShowParameter.getCustomParam(RESIN);
			// The click is cancelled only when the list is a lookup and also in import mode; a
			// normal list still opens the record.
			if (lookUp && resin != null) {
				args.setCancel(true);
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		OperationResult result = afterDoOperationEventArgs.getOperationResult();
		// Nothing is shown or returned unless the "resin" operation succeeded and has at least one
		// success id.
		if (!StringUtils.equals(RESIN, operateKey) || null == result || !result.isSuccess() || CollectionUtils.isEmpty(result.getSuccessPkIds())) {
			return;
		}
		List<Object> successPkIds = result.getSuccessPkIds();
		int totalCount = successPkIds.size();
		QFilter nonBankCateFilter = new QFilter("bank_cate", "=", 0L);
		// Import results are matched through the bebank field, so only bd_finorginfo rows that
		// point at the imported ids are checked.
		QFilter idFilter = new QFilter("bebank", "in", successPkIds);
		DynamicObject[] nonBankNumbers = BusinessDataServiceHelper.load("bd_finorginfo", "number", new QFilter[]{nonBankCateFilter, idFilter});
		String successMsg = String.format(ResManager.loadKDString("已成功引入%d条数据", "FinOrgResInListPlugin_0", "bos-bd-formplugin", new Object[0]), totalCount);
		String messageDetail = "";
		if (nonBankNumbers.length > 0) {
			// The numbers are joined with ", ", so "A01" and "B02" become "A01, B02"; get() is
			// only reached when the array is non-empty.
			String numberString = Arrays.stream(nonBankNumbers).map(o -> o.getString("number")).reduce((s1, s2) -> s1 + ", " + s2).get();
			messageDetail = String.format(ResManager.loadKDString("所引入数据编码%s未能匹配到银行类别，请手工指定银行类别。", "FinOrgResInListPlugin_1", "bos-bd-formplugin", new Object[0]), numberString);
		}
		getView().showMessage(successMsg, messageDetail, MessageTypes.Commit);
		// The ids are handed to the parent before the view closes.
		getView().returnDataToParent(successPkIds);
		getView().close();

	}
}
