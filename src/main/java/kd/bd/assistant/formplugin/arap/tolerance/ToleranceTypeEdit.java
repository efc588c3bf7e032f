/*
 * Edits a tolerance type record that pairs a controlling entity and one of its decimal fields with
 * a contrasting entity and one of its decimal fields. After data is bound, and whenever either
 * entity changes, that side's item dropdown is rebuilt from the entity's decimal filter fields.
 * Choosing an item copies the field's caption into the matching name field. Save is cancelled when
 * the two chosen properties are of different classes, or when another record already holds the
 * same four values. A successful save closes the view, and once a tolerance scheme references the
 * record its key fields are disabled.
 */
package kd.bd.assistant.formplugin.arap.tolerance;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ToleranceTypeEdit extends AbstractBillPlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据单据实体获取金额字段
        setContrastFieldValues("controller", "controlitem");
        setContrastFieldValues("contraster", "contrastitem");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = getModel();
        // Changing an entity rebuilds that side's dropdown and clears the chosen item, because a
        // field name picked for the old entity may not exist on the new one. Changing an item only
        // refreshes its caption.
        switch (key) {
            case "controller" :
                setContrastFieldValues(key, "controlitem");
                model.setValue("controlitem", null);
                break;
            case "contraster" :
                setContrastFieldValues(key, "contrastitem");
                model.setValue("contrastitem", null);
                break;
            case "controlitem" :
                setConFieldName("controller", key, "controlitemname");
                break;
            case "contrastitem" :
                setConFieldName("contraster", key, "contrastitemname");
        }
    }

    /**
     * description: 管控字段名称
     * 
     * @param refField 管控方
     */
    private void setConFieldName(String refField, String conItem, String conItemName) {
        // refField is the reference field, conItem holds the chosen field name, and conItemName
        // receives its caption. If no filter field matches, the name field is left unchanged.
        DynamicObject controller = (DynamicObject)getModel().getValue(refField);
        String controlitem = (String)getModel().getValue(conItem);
        if (controller != null) {
            // The referenced object's id is used as the entity number for the metadata lookup, the
            // same value getBillEntityNumber returns from the primary key. If no filter field has
            // the chosen name, for example when the item was just cleared, the name field keeps
            // its old value.
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(controller.getString("id"));
            List<FilterField> filterFields = EntityTypeUtil.getInstance().getFilterFields(entityType);
            for (FilterField field : filterFields) {
                String fieldName = field.getFieldName();
                if (fieldName.equals(controlitem)) {
                    getModel().setValue(conItemName, field.getCaption());
                    break;
                }
            }
        }
    }

    /**
     * description: 获取单据主体的金额字段并设置为下拉项
     */
    public void setContrastFieldValues(String billFormField, String billItem) {
        // An empty reference yields a blank entity number, so the dropdown is emptied instead of
        // keeping items from a previously chosen entity.
        if (StringUtils.isBlank(getBillEntityNumber(billFormField))) {
            ComboEdit amtFieldCombo = getControl(billItem);
            amtFieldCombo.setComboItems(new ArrayList<ComboItem>(10));
        } else {
            List<ComboItem> billItems = new ArrayList<ComboItem>(10);
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(getBillEntityNumber(billFormField));
            List<FilterField> filterFields = EntityTypeUtil.getInstance().getFilterFields(entityType);
            for (FilterField field : filterFields) {
                IDataEntityProperty fieldProp = field.getFieldProp();
                // Only decimal filter fields are offered. Those that findProperty cannot resolve
                // on the entity itself are skipped, so a decimal filter field whose name does not
                // resolve on the entity never becomes a choice.
                if (fieldProp instanceof DecimalProp) {
                    String fieldName = field.getFieldName();
                    if (entityType.findProperty(fieldName) == null) {
                        continue;
                    }
                    LocaleString caption = field.getCaption();
                    ComboItem item = new ComboItem(caption, fieldName);
                    billItems.add(item);
                }
            }
            ComboEdit amtFieldCombo = getControl(billItem);
            amtFieldCombo.setComboItems(billItems);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        AbstractOperate op = (AbstractOperate)e.getSource();
        String key = op.getOperateKey();
        if ("save".equals(key)) {
            DynamicObject controller = (DynamicObject)getModel().getValue("controller");
            DynamicObject contraster = (DynamicObject)getModel().getValue("contraster");
            // If either party is missing, both checks are skipped and the save goes ahead
            // unchecked.
            if (controller == null || contraster == null) {
                return;
            }
            String controllerPk = controller.getString("id");
            String controlItem = (String)getModel().getValue("controlitem");
            String contrasterPk = contraster.getString("id");
            String contrastItem = (String)getModel().getValue("contrastitem");
            MainEntityType controllerType = EntityMetadataCache.getDataEntityType(controllerPk);
            MainEntityType contrasterType = EntityMetadataCache.getDataEntityType(contrasterPk);
            IDataEntityProperty controllerProp = controllerType.findProperty(controlItem);
            IDataEntityProperty contrasterProp = contrasterType.findProperty(contrastItem);
            // The property classes must match exactly, so two different decimal subtypes are also
            // rejected. An item not chosen yet has no property and is not compared.
            if (controllerProp != null && contrasterProp != null && controllerProp.getClass() != contrasterProp.getClass()) {
                getView().showErrorNotification(ResManager.loadKDString(
                    "保存失败。管控项与对比项的字段类型不一致，请修改。", "ToleranceTypeEdit_0", "bd-assistant-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            // 保存的同时要校验 管控方+管控项+对比方+对比项
            Long id = (Long)getModel().getValue("id");
            boolean existsSameType =
                QueryServiceHelper.exists("ap_tolerancetype",
                    new QFilter[] {new QFilter("controller", "=", controllerPk),
                        new QFilter("contraster", "=", contrasterPk), new QFilter("controlitem", "=", controlItem),
                        new QFilter("contrastitem", "=", contrastItem), new QFilter("id", "!=", id)});
            if (existsSameType) {
                getView().showErrorNotification(ResManager.loadKDString(
                    "保存失败。存在相同的管控方、管控项、对比方、对比项的组合，请检查。", "ToleranceTypeEdit_1", "bd-assistant-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        if ("save".equals(operateKey)) {
            OperationResult operationResult = e.getOperationResult();
            // The view closes only on success, so a failed save leaves the form open with its
            // errors.
            if (operationResult.isSuccess()) {
                getView().close();
            }
        }
    }

    /**
     * description: 获取单据的实体名
     * 
     * @return java.lang.String
     */
    public String getBillEntityNumber(String field) {
        // The empty string is returned when the reference field is empty, and
        // setContrastFieldValues tests for that blank result.
        String billEntityNumber = "";
        DynamicObject billEntityDo = (DynamicObject)getModel().getValue(field);
        if (billEntityDo == null) {
            return billEntityNumber;
        }
        billEntityNumber = String.valueOf(billEntityDo.getPkValue());
        return billEntityNumber;
    }

    @Override
    public void afterLoadData(EventObject e) {
        Object id = getModel().getValue("id");
        // The check only runs when the record has an id. If any tolerance scheme entry points at
        // this type, the identity and pairing fields are disabled, since changing them would alter
        // what that scheme compares.
        if (id != null) {
            DynamicObject toScheme = BusinessDataServiceHelper.loadSingle("ap_tolerancescheme", "id",
                new QFilter[] {new QFilter("entry.e_tolerancetypeid.id", "=", id)});
            if (toScheme != null) {
                getView().setEnable(false, new String[] {"number", "name", "controller", "contraster", "controlitem",
                    "contrastitem"});
            }
        }

    }
}
