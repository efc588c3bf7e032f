/*
 * Form plugin for a group-level invoice cloud configuration. On new records it fills an empty
 * country from the creating organization. Before a save, it checks the tax registration number
 * against the allowed lengths, optionally limited to the countries listed in "taxlenvalidrang". A
 * failing number cancels the save and shows a tip.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class GroupInvoicecloudcfg extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //部分实体没有国家字段，所以判断是否有该字段
        IDataModel model =this.getModel();
        // Runs only when the form has a country field that is still empty, so a preset country is
        // kept.
        if (model.getProperty("country")!=null&& null==model.getValue("country")){
            //从创建组织获取国家
            DynamicObject org = (DynamicObject) model.getValue("createorg");
            DynamicObject country = org.getDynamicObject("country");
            model.setValue("country", country);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 仅保存时校验企业税号
        if (!"save".equals(((FormOperate) args.getSource()).getOperateKey())) {
            return;
        }

        IDataModel model =this.getModel();
        // Validation stays on when either field is missing, the range is blank, or the country has
        // no number.
        boolean needsValidation = true; // 默认需要校验
        
        // 表单存在taxlenvalidrang和country字段时，按配置的国家范围判断是否校验
        if (model.getProperty("taxlenvalidrang") != null && model.getProperty("country") != null) {
            // 获取当前国家
            DynamicObject country = (DynamicObject) model.getValue("country");
            String countryNumber = country != null ? country.getString("number") : null;
            
            // 获取配置的国家范围字段
            String configRang = (String) model.getValue("taxlenvalidrang");
            
            // 配置了国家范围且当前国家编码不为空时，进行判断
            if (configRang != null && StringUtils.isNotBlank(configRang) && StringUtils.isNotBlank(countryNumber)) {
                // The range is split on commas and matched exactly: with "CN,HK", country "HK" is
                // validated and "US" is skipped. An entry " HK" with a leading space would not
                // match "HK".
                List<String> list = Arrays.asList(configRang.split(","));
                // 只要包含这个country number，就说明要校验
                needsValidation = list.contains(countryNumber);
            }
        }
        // 其他情况保持默认值true进行校验
        
        String taxNum=(String) model.getValue("taxregnum");
        // Accepts only letters, digits or underscores, in runs of exactly 10, 15, 17, 18 or 20
        // characters. An 18-character number passes; a 16-character one fails.
        String reg= "^\\w{10}$|^\\w{15}$|^\\w{17}$|^\\w{18}$|^\\w{20}$";

        // A failing number cancels the save and shows a tip notification.
        if(needsValidation && !taxNum.matches(reg)){
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("企业税号长度应为10、15、17、18、20，请修改后再保存。", "GroupInvoicecloudcfg_0", "bd-assistant-formplugin", new Object[0]));
        }
    }
    
}
