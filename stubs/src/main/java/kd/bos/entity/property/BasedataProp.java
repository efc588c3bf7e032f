// Stand-in of the platform's base data (reference) property: the entity it points to.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    private String baseEntityId;
    private String displayProp = "name";
    private String typeField;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /** Metadata "typefield": the field of the same row that names the entity (an item class field). */
    public void setTypeField(String typeField) {
        this.typeField = typeField;
    }

    /** The entity a value of this field in the row points to. */
    public String entityFor(kd.bos.dataentity.entity.DynamicObject row) {
        String t = typeField == null || row == null ? null : row.getString(typeField);
        return t == null || t.isEmpty() ? baseEntityId : t;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }
}
