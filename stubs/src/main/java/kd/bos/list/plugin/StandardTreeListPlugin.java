// Stand-in of the platform's standard tree list plug-in: the tree model loads the nodes a plug-in does not
// give; a new bill opened under a tree node gets the node as custom param "tree_parent_id" ({value: node id}).
package kd.bos.list.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.standin.ListFormView;

public class StandardTreeListPlugin extends AbstractTreeListPlugin {
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        Object node = treeListView == null ? null : treeListView.getTreeModel().getCurrentNodeId();
        if (e.getParameter().getStatus() == OperationStatus.ADDNEW && node != null && !ListFormView.ROOT.equals(node.toString())) {
            Map<String, Object> parent = new LinkedHashMap<>();
            parent.put("value", node);
            e.getParameter().setCustomParam("tree_parent_id", parent);
        }
    }
}
