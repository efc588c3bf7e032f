// Stand-in of the platform's tree list view interface.
package kd.bos.list;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.form.control.TreeView;

public interface ITreeListView extends IListView {
    ITreeModel getTreeModel();

    TreeView getTreeView();

    void focusRootNode();

    void refreshTreeView();
}
