// Stand-in of the platform's list column description: the column a packaged cell belongs to.
package kd.bos.entity.list.column;

public class ColumnDesc {
    private final String fieldKey;
    private final String caption;

    public ColumnDesc(String fieldKey, String caption) {
        this.fieldKey = fieldKey;
        this.caption = caption;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getCaption() {
        return caption;
    }
}
