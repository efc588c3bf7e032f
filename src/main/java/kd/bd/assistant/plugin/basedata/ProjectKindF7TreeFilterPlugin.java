/*
 * Tree-list plugin for the project-kind F7. It sorts nodes by number on each refresh. When the
 * caller passes a JSON "treeNodes" custom parameter with at least one node, it replaces the root's
 * children. Without that parameter the tree built by the base class is kept.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;

/**
 * 项目分类F7列表控制过滤器
 * 用于项目分类F7控件过滤器
 *
 */
public class ProjectKindF7TreeFilterPlugin extends StandardTreeListPlugin {
    private static final String BD_KIND = "bd_projectkind";
    private static final String FIELD_NAME = "name";

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        TreeListModel model = (TreeListModel) this.getTreeModel();
        // The sort key is set on every node refresh, after the base refresh.
        model.getQueryParas().put("order", "number");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String treeNodesStr = formShowParameter.getCustomParam("treeNodes");
        if (treeNodesStr != null) {
            // A null or empty list leaves the tree built by the base class in place.
            List<TreeNode> treeNodes = SerializationUtils.fromJsonStringToList(treeNodesStr, TreeNode.class);
            if (treeNodes != null && !treeNodes.isEmpty()) {
                TreeNode root = this.getTreeListView().getTreeModel().getRoot();
                root.setChildren(treeNodes);
            }
        }
    }
}
