// Stand-in of the platform's parameter for listing an entity's filter fields.
package kd.bos.entity;

public class GetFilterFieldsParameter {
    private final MainEntityType entityType;
    private boolean needBasedataIdField;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isNeedBasedataIdField() {
        return needBasedataIdField;
    }

    public void setNeedBasedataIdField(boolean needBasedataIdField) {
        this.needBasedataIdField = needBasedataIdField;
    }
}
