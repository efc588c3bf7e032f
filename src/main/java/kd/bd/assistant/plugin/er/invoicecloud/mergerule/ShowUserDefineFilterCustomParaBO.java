/*
 * Parameter bean for opening the custom filter page: the target entity name, the existing filter
 * value and a list of field names. The setters store references as given, and fields stays null
 * until it is set.
 */
package kd.bd.assistant.plugin.er.invoicecloud.mergerule;

import java.util.List;

/**
 * 打开自定义过滤条件界面的参数
 */
public class ShowUserDefineFilterCustomParaBO {
    private String entityName;
    private String filterValue;
    private List<String> fields;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFilterValue() {
        return filterValue;
    }

    public void setFilterValue(String filterValue) {
        this.filterValue = filterValue;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
