// Stand-in of the platform's filter field: a filterable field path with its caption and property.
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FilterField {
    private final String fieldName;
    private final LocaleString caption;
    private final IDataEntityProperty fieldProp;

    public FilterField(String fieldName, LocaleString caption, IDataEntityProperty fieldProp) {
        this.fieldName = fieldName;
        this.caption = caption;
        this.fieldProp = fieldProp;
    }

    public String getFieldName() {
        return fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
