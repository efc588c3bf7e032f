/*
 * Drives a filter-editing form for the entity named in a JSON parameter object passed in the show
 * parameters. Before binding, it points the filter grid at that entity and offers its filter
 * columns, minus basedata columns other than their ".id" variants. After binding, it loads a
 * previously saved condition into the grid. On the OK click it walks the grid's rows to build a
 * readable description, fills empty basedata ID lists with -1, returns the description and the
 * serialized condition to the parent as JSON, and closes. Both bind hooks do nothing when the
 * parameter key is absent.
 */
package kd.bd.assistant.plugin.er.invoicecloud.kingdee;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bd.assistant.plugin.constant.CompareTypeEnum;
import kd.bd.assistant.plugin.er.invoicecloud.mergerule.ShowUserDefineFilterCustomParaBO;
import kd.bd.assistant.plugin.er.invoicecloud.mergerule.UserDefineFilterReturnBO;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class UserDefineRulePlugin extends AbstractFormPlugin {
    /**
     * Key of the filter grid control that all three hooks read.
     */
    public static final String USER_DEFINE_FILTER = "userdefinefilter";
    /**
     * Key, in each column map produced by createFilterColumns, that holds the field name.
     */
    public static final String FIELDNAME = "fieldName";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeBindData(EventObject e) {
        FilterGrid filterGrid = getView().getControl(USER_DEFINE_FILTER);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParam = formShowParameter.getCustomParams();
        if (!customParam.containsKey("showUserDefineFilterCustomParaBO")) {
            return;
        }

        ShowUserDefineFilterCustomParaBO defineParam = JSON.parseObject(customParam.get("showUserDefineFilterCustomParaBO").toString(), ShowUserDefineFilterCustomParaBO.class);
        // 先设置实体编码，再设置filter
        filterGrid.setEntityNumber(defineParam.getEntityName());
        // Field metadata for the same entity, used below to decide which generated columns to
        // keep.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(defineParam.getEntityName());
        //获取所有可选过滤条件字段
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(mainEntityType);
        // 基础资料字段按ID过滤
        getFilterFieldsParameter.setNeedBasedataIdField(true);
        List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();

        // Removes a column when its field, or for a dotted name the part before the first dot,
        // resolves to a BasedataProp and the name does not end in ".id". For example "org.name" is
        // dropped and "org.id" kept, while columns with unknown or non-basedata fields, or with no
        // field name, stay.
        filterColumns.removeIf(entry -> {
            if (entry.containsKey(FIELDNAME)) {
                String field = entry.get(FIELDNAME).toString();
                IDataEntityProperty property = allFields.get(field);
                if(property == null && field.contains(".")) {
                    property = allFields.get(field.split("\\.")[0]);
                }
                return null != property && property instanceof BasedataProp && !field.endsWith(".id");
            }

            return false;
        });

        filterGrid.setFilterColumns(filterColumns);
    }

    @Override
    public void afterBindData(EventObject e) {
        FilterGrid filterGrid = getView().getControl(USER_DEFINE_FILTER);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParam = formShowParameter.getCustomParams();
        if (!customParam.containsKey("showUserDefineFilterCustomParaBO")) {
            return;
        }

        ShowUserDefineFilterCustomParaBO defineParam = JSON.parseObject(customParam.get("showUserDefineFilterCustomParaBO").toString(), ShowUserDefineFilterCustomParaBO.class);

        // A blank or missing saved value leaves the grid empty; otherwise the stored JSON is
        // turned back into a FilterCondition for the grid's current entity.
        if (StringUtils.isNotBlank(defineParam.getFilterValue())) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(defineParam.getFilterValue(), FilterCondition.class);
            filterGrid.SetValue(filterCondition);
        }
    }
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control)source;
            String key = ctl.getKey();
            if (StringUtils.equals(key, "btnok")) {
                FilterGrid filterGrid = getView().getControl(USER_DEFINE_FILTER);
                // The entity number is read back from the grid, where beforeBindData set it.
                String entityNumber = filterGrid.getEntityNumber();
                MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                FilterCondition filterCondition = filterGrid.getFilterGridState().getFilterCondition();

                StringBuilder descriptionSB = new StringBuilder();
                Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                for (SimpleFilterRow filterRow : filterCondition.getFilterRow()) {
                    // Uses the same dotted-name fallback as the column filter, so a row on
                    // "org.id" shows the display name of "org".
                    IDataEntityProperty property = allFields.get(filterRow.getFieldName());
                    String displayName = "";
                    if(property == null && filterRow.getFieldName().contains(".")) {
                        property = allFields.get(filterRow.getFieldName().split("\\.")[0]);
                    }
                    // An unresolved field contributes an empty display name but the row is still
                    // described.
                    if (property != null) {
                        displayName = property.getDisplayName().getLocaleValue();
                    }
                    descriptionSB.append(filterRow.getLeftBracket());
                    descriptionSB.append(displayName).append(" ");
                    CompareTypeEnum compareType= CompareTypeEnum.of(filterRow.getCompareType());
                    // An unknown compare type stops the whole click with a message: nothing is
                    // returned and the form stays open, though earlier rows may already have
                    // received their basedata defaults.
                    if (compareType == null) {
                        this.getView().showConfirm(ResManager.loadKDString("未支持的比较符类型,请重新选择", "UserDefineRulePlugin_NotSuppportType", "bd-assistant-formplugin", new Object[0]), MessageBoxOptions.OK);
                        return;
                    }

                    descriptionSB.append(compareType.getShowName());
                    String value = "";
                    String valueStr = null;
                    // One value becomes " v" and several become " (a,b)"; for values 1 and 2 the
                    // text is " (1,2)". With no values the text stays empty.
                    if (filterRow.getValue().size() == 1) {
                        value=  " "+ filterRow.getValue().get(0).getValue();
                    } else if(filterRow.getValue().size() > 1){
                        String values = filterRow.getValue().stream().map(fv -> {
                            return fv.getValue().toString();
                        }).collect(Collectors.joining(","));
                        value = " ("+values+")";
                    }

                    // 组合类型取选项对应的显示值而不是索引值
                    if(property instanceof ComboProp){
                        ComboProp comboProp = (ComboProp)property;
                        List<ValueMapItem> comboItems = comboProp.getComboItems();
                        for(ValueMapItem item : comboItems){
                            // The trimmed value text is matched against each combo item's value,
                            // and the last match wins. Multi-value text such as "(1,2)" matches no
                            // item, so the raw list is shown instead.
                            if(value.trim().equals(item.getValue())){
                                valueStr = item.getName().getLocaleValue();
                            }
                        }
                    }
                    // 基础资料未选值时默认为-1
                    if(property instanceof  BasedataProp){
                        List<FilterValue> filterValues = filterRow.getBaseDataIds();
                        // The -1 placeholder is written into the row itself, so the condition
                        // serialized below carries it.
                        if(null == filterValues || filterValues.isEmpty()){
                            FilterValue defaultVal = new FilterValue();
                            defaultVal.setValue(-1L);
                            defaultVal.setId("-1");
                            filterRow.setBaseDataIds(Collections.singletonList(defaultVal));
                        }
                    }
                    if(valueStr != null){
                        descriptionSB.append(valueStr);
                    }else{
                        descriptionSB.append(value);
                    }
                    descriptionSB.append(filterRow.getRightBracket());
                    // Logic "0" appends the "and" connector and any other value appends "or". The
                    // connector is also appended after the final row.
                    descriptionSB.append("0".equals(filterRow.getLogic())?ResManager.loadKDString(" 并且 ", "UserDefineRulePlugin_2", "bd-assistant-formplugin", new Object[0]):ResManager.loadKDString(" 或者 ", "UserDefineRulePlugin_3", "bd-assistant-formplugin", new Object[0]));
                }

                String desc = "";
                if (!filterCondition.getFilterRow().isEmpty()) {
                    // Drops the last three characters, which belong to the connector appended
                    // after the final row. With no rows, the description stays empty.
                    desc = descriptionSB.substring(0, descriptionSB.length() - 3);
                }
                UserDefineFilterReturnBO userDefineFilterReturnBO = new UserDefineFilterReturnBO();
                userDefineFilterReturnBO.setDesc(desc);
                userDefineFilterReturnBO.setFilterConJson(SerializationUtils.toJsonString(filterCondition));
                // The parent receives JSON holding desc and filterConJson; the form closes only
                // after the data has been returned.
                this.getView().returnDataToParent(JSON.toJSONString(userDefineFilterReturnBO));
                this.getView().close();
            }
        }
    }
}
