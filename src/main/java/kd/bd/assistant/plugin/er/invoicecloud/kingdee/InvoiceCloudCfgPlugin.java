/*
 * Form plugin for an invoice cloud configuration record. Choosing an organization copies its tax
 * number, company name and, where both sides have it, country into the form. The toolbar button
 * "btn_gtcfg" looks up the client id, secret and encryption key for that tax number and writes
 * them into the model. On save, the tax number must match an allowed length unless a configured
 * country range excludes the current country.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bd.assistant.plugin.er.invoicecloud.cache.utils.KingdeeInvoiceCloudConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class InvoiceCloudCfgPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the toolbar so that itemClick receives its button clicks.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Other toolbar items get only the base handling.
        if ("btn_gtcfg".equals(evt.getItemKey())) {
            IDataModel model = this.getModel();
            DynamicObject org = (DynamicObject) model.getValue("org");
            String taxRegNum = (String)model.getValue("taxregnum");
            // Both values are required because the lookups are keyed by tax number; a missing one
            // stops here with an error, and no field is changed.
            if (org == null || StringUtils.isEmpty(taxRegNum)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请填写组织和税号", "InvoiceCloudCfgPlugin_0", "bd-assistant-formplugin", new Object[0]));
                return;
            }

            // All three lookups use the same tax number, and whatever they return is written into
            // the fields as-is.
            String clientId = KingdeeInvoiceCloudConfig.getClientId(taxRegNum);
            String clientSecret = KingdeeInvoiceCloudConfig.getClientSecret(taxRegNum);
            String encryptKey = KingdeeInvoiceCloudConfig.getEncryptKey(taxRegNum);
            model.setValue("client_id", clientId);
            model.setValue("client_secret", clientSecret);
            model.setValue("encrypt_key", encryptKey);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        if ("org".equals(e.getProperty().getName())) {
            // The first change entry holds the newly chosen organization; clearing it leaves tax
            // number and company name as they were.
            DynamicObject org = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (org!=null){
                String taxregnum = org.getString("ftaxregnum");
                String companyName = org.getString("ffirmname");
                // An organization without a tax number writes "" instead of null, so the save
                // check gets a string, which fails the length pattern when validation applies.
                model.setValue("taxregnum", StringUtils.defaultIfEmpty(taxregnum, ""));
                model.setValue("firmname", companyName);
                //部分实体没有国家字段，所以判断是否有该字段
                if (this.getModel().getProperty("country")!=null &&org.containsProperty("country")){
                    //从组织获取国家
                    DynamicObject country = org.getDynamicObject("country");
                    // The country is copied only when both the form and the organization carry a
                    // country property.
                    model.setValue("country", country);
                }
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate foper = (FormOperate)args.getSource();
        String key = foper.getOperateKey();
        // This tests whether the operation key is contained in "save", so "save" passes and a key
        // such as "submit" does not.
        if (StringUtils.contains("save", key)) {
            // 校验企业税号长度
            boolean needsValidation = true; // 默认需要校验
            
            // 表单存在taxlenvalidrang和country字段时，按配置的国家范围判断是否校验
            if (this.getModel().getProperty("taxlenvalidrang") != null && this.getModel().getProperty("country") != null) {
                // 获取当前国家
                DynamicObject country = (DynamicObject) this.getModel().getValue("country");
                String countryNumber = country != null ? country.getString("number") : null;
                
                // 获取配置的国家范围字段
                String configRang = (String) this.getModel().getValue("taxlenvalidrang");
                
                // 配置了国家范围且当前国家编码不为空时，进行判断
                if (configRang != null && StringUtils.isNotBlank(configRang) && StringUtils.isNotBlank(countryNumber)) {
                    // Exact comma-separated matching: range "CN,HK" validates country "CN" and
                    // skips "US".
                    List<String> list = Arrays.asList(configRang.split(","));
                    // 只要包含这个country number，就说明要校验
                    needsValidation = list.contains(countryNumber);
                }
            }
            // 其他情况保持默认值true进行校验
            
            String taxNum=(String) this.getModel().getValue("taxregnum");
            // Allows 10, 15, 17, 18 or 20 word characters and nothing else.
            String reg= "^\\w{10}$|^\\w{15}$|^\\w{17}$|^\\w{18}$|^\\w{20}$";

            // A failing number cancels the operation and shows a tip rather than an error
            // notification.
            if(needsValidation && !taxNum.matches(reg)){
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("企业税号长度应为10、15、17、18、20，请修改后再保存。", "InvoiceCloudCfgPlugin_1", "bd-assistant-formplugin", new Object[0]));
            }
        }
    }

}
