/*
 * Shows one of two sub-account name fields based on the parent view's 'server' custom parameter: a
 * missing value or "XIECHENG" shows subaccountname, and any other value shows
 * tripbizsubaccountname.
 */
package kd.bd.assistant.formplugin.er.server.ctrip;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.IFormView;

/**
 * <p>
 * 说明：根据父页面传入的服务商切换子账户名称字段的显示
 * 
 */
public class CTTripUserSubAccountPlugin extends AbstractBasePlugIn {

	@Override
	public void afterBindData(EventObject e) {
		IFormView parentView = this.getView().getParentViewNoPlugin();
		Map<String, Object> customParams = parentView.getFormShowParameter().getCustomParams();
		Object serverObj = customParams.get("server");

		// toString lets a non-String server value still be compared by its text.
		if (serverObj == null || "XIECHENG".equals(serverObj.toString())) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "subaccountname" });
			this.getView().setVisible(Boolean.FALSE, new String[] { "tripbizsubaccountname" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "subaccountname" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "tripbizsubaccountname" });
		}
	}
}
