// Stand-in of the platform's tree view control of a tree list: the nodes it shows; focusing a node is printed.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.standin.FormView;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void focusNode(TreeNode node) {
        ((FormView) view).print("tree focus: " + (node == null ? null : node.getText() + " (" + node.getId() + ")"));
    }
}
