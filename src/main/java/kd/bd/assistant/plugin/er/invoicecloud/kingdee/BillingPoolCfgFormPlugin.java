/*
 * Cancels opening of the billing pool configuration form unless the flag
 * "invoicecloud.invoicecloudxh" reads true in the standard configuration.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import kd.bd.assistant.plugin.er.invoicecloud.utils.BdErStdConfig;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description：账单池配置界面，未启用星瀚发票云时不允许打开。
 */
public class BillingPoolCfgFormPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        boolean isXhInvoiceCloud = BdErStdConfig.getBoolean("invoicecloud.invoicecloudxh");
        if (!isXhInvoiceCloud) {
            // A false flag cancels the open before the form is shown, and the message asks the
            // user to switch the invoice cloud setting.
            e.setCancel(true);
            // 未启用星瀚发票云，不允许打开账单池页面
            e.setCancelMessage(ResManager.loadKDString("账单池暂时仅支持星瀚发票云（旗舰版），请切换后再使用。",
                    "ER-D-607681", "bd-assistant-formplugin_zh_CN", new Object[]{}));
        }
    }
}
