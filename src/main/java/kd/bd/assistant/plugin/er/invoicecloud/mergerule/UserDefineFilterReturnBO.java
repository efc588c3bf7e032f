/*
 * Bean returned by the custom filter page, holding a description text and the filter conditions as
 * a JSON string.
 */
package kd.bd.assistant.plugin.er.invoicecloud.mergerule;

/**
 * 自定义过滤条件界面的返回值
 */
public class UserDefineFilterReturnBO {
    private String desc;
    private String filterConJson;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getFilterConJson() {
        return filterConJson;
    }

    public void setFilterConJson(String filterConJson) {
        this.filterConJson = filterConJson;
    }
}
