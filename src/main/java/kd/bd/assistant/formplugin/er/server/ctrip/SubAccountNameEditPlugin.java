/*
 * A dialog that collects one sub-account name and hands it back to the page that opened it.
 * afterBindData shows the field chosen by the 'server' custom parameter: a missing value or
 * "XIECHENG" gives subaccountname, and anything else gives tripbizsubaccountname. Pressing btnok
 * reads that same field, returns it under the key editValue and closes the dialog.
 */
package kd.bd.assistant.formplugin.er.server.ctrip;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 说明：修改子账户
 * 
 */
public class SubAccountNameEditPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners(new String[] { "btnok" });
	}

	@Override
	public void afterBindData(EventObject e) {
		final IFormView view = this.getView();

		Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
		Object serverObj = customParams.get("server");

		if (serverObj == null || "XIECHENG".equals(serverObj.toString())) {
			view.setVisible(Boolean.TRUE, new String[] { "subaccountname" });
			view.setVisible(Boolean.FALSE, new String[] { "tripbizsubaccountname" });
		} else {
			view.setVisible(Boolean.TRUE, new String[] { "tripbizsubaccountname" });
			view.setVisible(Boolean.FALSE, new String[] { "subaccountname" });
		}
	}

	@Override
	public void click(EventObject evt) {
		final Control source = (Control) evt.getSource();
		final String key = source.getKey();
		final IDataModel model = this.getModel();
		if (StringUtils.equals(key, "btnok")) {
			// 需要返回参数
            IFormView view = getView();
            Map<String, Object> returnParam = new HashMap<>(16);
            Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
            Object serverObj = customParams.get("server");
            // The value is read from the same field afterBindData made visible, so it is what the
            // user typed.
            Object subaccountname = model.getValue(serverObj==null || "XIECHENG".equals(serverObj.toString())?"subaccountname":"tripbizsubaccountname");
            // A blank field is sent as "" rather than omitted, so the parent still applies the
            // edit and clears the name.
            if(subaccountname==null){
                returnParam.put("editValue","");
            }else {
                returnParam.put("editValue",subaccountname.toString());
            }
            // The data is returned before the dialog closes so that the parent's close callback
            // receives it.
            this.getView().returnDataToParent(returnParam);
			this.getView().close();
		}
	}
}
