// Stand-in of the platform's entity type helper: filter fields of an entity type (header fields by
// name, entry fields as "entry.field", base data as "field.number"/"field.name" and, on request, "field.id").
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

public class EntityTypeUtil {
    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    public List<FilterField> getFilterFields(MainEntityType entityType) {
        List<FilterField> fields = new ArrayList<>();
        collect(entityType, "", false, fields);
        return fields;
    }

    /** One map per filter field: "fieldName" and "caption". */
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<FilterField> fields = new ArrayList<>();
        collect(parameter.getEntityType(), "", parameter.isNeedBasedataIdField(), fields);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (FilterField f : fields) {
            Map<String, Object> column = new LinkedHashMap<>();
            column.put("fieldName", f.getFieldName());
            column.put("caption", f.getCaption().getLocaleValue());
            columns.add(column);
        }
        return columns;
    }

    private static void collect(DynamicObjectType type, String prefix, boolean withId, List<FilterField> fields) {
        for (IDataEntityProperty p : type.getProperties()) {
            String name = prefix + p.getName();
            if (p instanceof EntryProp) {
                collect(((EntryProp) p).getDynamicCollectionItemPropertyType(), name + ".", withId, fields);
            } else if (p instanceof BasedataProp) {
                DynamicObjectType base = ((BasedataProp) p).getComplexType();
                for (String sub : withId ? new String[] {"number", "name", "id"} : new String[] {"number", "name"}) {
                    IDataEntityProperty sp = base.getProperty(sub);
                    LocaleString c = new LocaleString(p.getDisplayName().getLocaleValue() + "."
                            + (sp == null ? sub : sp.getDisplayName().getLocaleValue()));
                    fields.add(new FilterField(name + "." + sub, c, sp == null ? p : sp));
                }
            } else if (!(p instanceof MulBasedataProp) && !p.getName().equals(type.getPrimaryKeyName()) && !"seq".equals(p.getName())) {
                fields.add(new FilterField(name, p.getDisplayName(), p));
            }
        }
    }
}
