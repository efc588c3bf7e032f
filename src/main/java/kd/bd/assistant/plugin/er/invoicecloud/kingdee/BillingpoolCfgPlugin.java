/*
 * Makes "equalwl" and "equalcostcompany" mandatory exactly when "canimport" changes to "1", and
 * optional for any other new value.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description kdplatform 账单配置开发者插件
 */
public class BillingpoolCfgPlugin extends AbstractFormPlugin {

    /**
     * @Description 关联字段是否必录
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so the required state follows that
        // entry's new value.
        ChangeData changeData = valueSet[0];
        Object propNewValue = changeData.getNewValue();
        String propName = e.getProperty().getName();
        switch (propName) {
            case "canimport":
                // The comparison is against the string "1", so null or any other value, including
                // a Boolean true, clears the mandatory flag.
                boolean isMust = null != propNewValue && propNewValue.equals("1");
                ((FieldEdit)this.getView().getControl("equalwl")).setMustInput(isMust);
                ((FieldEdit)this.getView().getControl("equalcostcompany")).setMustInput(isMust);
                break;
        }
    }

}
