/*
 * Builds the project category tree for one or more orgs. getTreeDataByOrgList queries the enabled
 * categories visible to those orgs under base data control, plus any filters from the tree filter
 * parameter, sorted by number. getChildNodeByOrgList turns the rows into TreeNodes and attaches
 * each one under its parent when the parent is also in the result; the rest become roots. Leaf
 * flags come from the built tree, not from the isleaf column.
 */
package kd.bd.assistant.projectkind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 项目分类树：组织按基础资料管控可见的可用项目分类，按上级分类嵌套。
 */
public class ProjectKindTreeService {
    private static final String BD_KIND = "bd_projectkind";

    /**
     * Optional; its filters are added to every query, so it must be set before the tree is built.
     */
    private ListFilterParameter treeFilterParameter;

    public void setTreeFilterParameter(ListFilterParameter treeFilterParameter) {
        this.treeFilterParameter = treeFilterParameter;
    }

    public List<TreeNode> getChildNode(long orgId, Boolean showNumber) {
        return getChildNodeByOrgList(Collections.singletonList(orgId), showNumber);
    }

    /**
     * 组织可见的项目分类节点：节点id为分类id，上级不可见的分类挂在最上层；显示编码时文本为“编码 名称”。
     */
    public List<TreeNode> getChildNodeByOrgList(List<Long> orgIds, Boolean showNumber) {
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        Map<String, String> parents = new LinkedHashMap<>();
        for (DynamicObject kind : getTreeDataByOrgList(orgIds)) {
            String id = kind.getString("id");
            // A null showNumber counts as false; number "01" and name "Build" give "01 Build".
            String text = Boolean.TRUE.equals(showNumber) ? kind.getString("number") + " " + kind.getString("name") : kind.getString("name");
            TreeNode node = new TreeNode(kind.getString("parent"), id, text);
            node.setLongNumber(kind.getString("longnumber"));
            nodes.put(id, node);
            // Parent ids are kept by node id so the second pass can find each node's parent.
            parents.put(id, kind.getString("parent"));
        }
        List<TreeNode> roots = new ArrayList<>();
        // Runs only after every node exists, so a child listed before its parent still attaches; a
        // category whose parent is hidden by org control or filters becomes a root.
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(parents.get(node.getId()));
            if (parent == null) {
                roots.add(node);
            } else {
                parent.addChild(node);
            }
        }
        // A node with no attached children is a leaf, so a category whose children were all
        // filtered out shows as a leaf.
        nodes.values().forEach(node -> node.setLeaf(node.getChildren() == null || node.getChildren().isEmpty()));
        return roots;
    }

    /**
     * 组织可见的可用项目分类，按编码排序
     */
    public List<DynamicObject> getTreeDataByOrgList(List<Long> orgIds) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(BaseDataServiceHelper.getBaseDataFilter(BD_KIND, orgIds, false));
        filters.add(new QFilter("enable", "=", "1"));
        // Extra filters are added only when the parameter and its filter list are both non-null.
        if (treeFilterParameter != null && treeFilterParameter.getQFilters() != null) {
            filters.addAll(treeFilterParameter.getQFilters());
        }
        return new ArrayList<>(QueryServiceHelper.query(BD_KIND, "id,number,name,parent,longnumber,isleaf",
                filters.toArray(new QFilter[0]), "number"));
    }
}
