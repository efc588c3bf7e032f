// Stand-in of the platform's list column interface.
package kd.bos.list;

public interface IListColumn {
    String getListFieldKey();

    String getCaption();

    int getVisible();

    void setVisible(int visible);
}
