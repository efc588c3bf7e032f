// Stand-in of the platform's filter column of a list's filter panel: field name, caption, default value.
package kd.bos.filter;

public class FilterColumn {
    private final String fieldName;
    private String caption;
    private String defaultValue;

    public FilterColumn(String fieldName, String caption) {
        this.fieldName = fieldName;
        this.caption = caption;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getCaption() {
        return caption;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
