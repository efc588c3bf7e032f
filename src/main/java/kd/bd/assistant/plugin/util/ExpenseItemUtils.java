/*
 * Opens a form from a plugin's view with a given show type and an optional close callback and
 * custom parameters.
 */
package kd.bd.assistant.plugin.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExpenseItemUtils {

    /**
     * 从插件的界面打开表单
     */
    public static void showPage(String formId, ShowType showType, AbstractFormPlugin plugin, CloseCallBack callBack,
            Map<String, Object> customParams) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(showType);
        // A null callback or null parameters are left unset rather than passed on.
        if (callBack != null) {
            param.setCloseCallBack(callBack);
        }
        if (customParams != null) {
            param.setCustomParams(customParams);
        }
        // The form opens through the plugin's own view, so the plugin must already be bound to a
        // view.
        plugin.getView().showForm(param);
    }
}
