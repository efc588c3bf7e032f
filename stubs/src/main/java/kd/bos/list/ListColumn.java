// Stand-in of the platform's list column: field key, caption, visibility (0 hides it).
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;
    private final String caption;
    private int visible = 15;

    public ListColumn(String listFieldKey, String caption) {
        this.listFieldKey = listFieldKey;
        this.caption = caption;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public String getCaption() {
        return caption;
    }

    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
