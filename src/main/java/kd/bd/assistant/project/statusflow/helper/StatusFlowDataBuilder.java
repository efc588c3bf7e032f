/*
 * Builds data for the project status flow chart. buildSwitchTabData queries the enabled statuses
 * of one project category, using category 0 for general ones, in number order and links each node
 * to the next in a single chain. buildInitData reuses it and adds the tab list: a general tab with
 * an empty id, then one tab for each category that has enabled statuses, in category number order.
 */
package kd.bd.assistant.project.statusflow.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.project.statusflow.model.ProjectStatusFlowModel;
import kd.bd.assistant.project.statusflow.model.ProjectStatusFlowModel.Category;
import kd.bd.assistant.project.statusflow.model.ProjectStatusFlowModel.Line;
import kd.bd.assistant.project.statusflow.model.ProjectStatusFlowModel.Node;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 项目状态流程图数据：可用的项目状态按编码依次流转，按项目分类（空为通用）分页签。
 */
public class StatusFlowDataBuilder {
    private static final String STATUS = "bd_projectstatus";

    /**
     * 初始化：分类页签和该分类的流程
     */
    public static ProjectStatusFlowModel buildInitData(String categoryId) {
        ProjectStatusFlowModel model = buildSwitchTabData(categoryId);
        List<Category> categories = new ArrayList<>();
        // The empty id marks the general tab, matching how buildSwitchTabData treats a blank
        // category.
        categories.add(new Category("", ResManager.loadKDString("通用", "StatusFlowDataBuilder_0", "bd-assistant-formplugin")));
        Map<Long, Category> kinds = new LinkedHashMap<>();
        // projectkind != 0 leaves out general statuses, which already have their own tab.
        for (DynamicObject row : QueryServiceHelper.query(STATUS, "projectkind, projectkind.name kindname",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("projectkind", "!=", 0L)}, "projectkind.number")) {
            // Several statuses can share a category; putIfAbsent keeps one tab per category and
            // LinkedHashMap keeps number order.
            kinds.putIfAbsent(row.getLong("projectkind"), new Category(row.getString("projectkind"), row.getString("kindname")));
        }
        categories.addAll(kinds.values());
        model.setCategories(categories);
        return model;
    }

    /**
     * 切换页签：该分类的流程
     */
    public static ProjectStatusFlowModel buildSwitchTabData(String categoryId) {
        // A blank id becomes "" with kindId 0; otherwise it is parsed as a long, and non-numeric
        // text throws.
        String category = StringUtils.isBlank(categoryId) ? "" : categoryId;
        long kindId = category.isEmpty() ? 0L : Long.parseLong(category);
        ProjectStatusFlowModel model = new ProjectStatusFlowModel();
        model.setCategoryId(category);
        Node previous = null;
        for (DynamicObject row : QueryServiceHelper.query(STATUS, "id, number, name",
                new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("projectkind", "=", kindId)}, "number")) {
            Node node = new Node(row.getString("id"), row.getString("number"), row.getString("name"));
            model.getNodes().add(node);
            if (previous != null) {
                model.getLines().add(new Line(previous.getId(), node.getId()));
            }
            previous = node;
        }
        return model;
    }
}
