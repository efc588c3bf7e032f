/*
 * Fills the view form's main text from the disclaimer configuration whose id arrives in the
 * "disclaimer" custom parameter set by the record list's hyperlink handler.
 */
package kd.bd.assistant.formplugin.disclaimer;

import java.util.EventObject;

import kd.bd.assistant.plugin.helper.TmcViewInputHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表单插件-免责声明-查看
 */
public class DisclaimerRecordViewPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //取出页面打开参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String disclaimerIdStr = formShowParameter.getCustomParam("disclaimer");

        // Long.parseLong throws NumberFormatException when the parameter is missing or not
        // numeric, so this form must be opened with that parameter.
        QFilter qFilter = new QFilter("id", "=", Long.parseLong(disclaimerIdStr));
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("bd_disclaimer_config", "maintext", qFilter.toArray());
        //页面赋值
        if (config != null) {
            String mainText = config.getString("maintext");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"maintext",mainText);
        }
    }
}
