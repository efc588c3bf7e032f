/*
 * Drives a WBS tree list that is always scoped to one project. initializeTree caches a default
 * project id: the first enabled project with status "C", by number. filterContainerInit uses that
 * id as the default for the project filter. filterContainerSearchClick requires a non-empty
 * project.number in scheme searches. getSelectProjectId resolves the current project from list
 * filters, control filters or the cached default. refreshNode uses it to filter and sort the
 * tree's nodes, and afterBindData uses it to label the root. beforeShowBill passes the project to
 * the new-record form as the "project" custom parameter, which BdWbsEdit reads.
 */
package kd.bd.assistant.formplugin.wbs;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BdWbsListPlugin extends StandardTreeListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        // project.number的默认值初始化
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            if (!filterColumn.getFieldName().contains("project.number")) {
                continue;
            }
            // The page cache is filled by cacheDefProject in initializeTree; if no project
            // qualified, the column keeps no default.
            String defprojectid = this.getPageCache().get("defprojectid");
            if (StringUtils.isNotEmpty(defprojectid)) {
                filterColumn.setDefaultValue(defprojectid);
            }
            break;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // 项目号是方案查询必带字段，如果没带，需要给出提示
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
        // Searches without a "schemefilter" entry pass through unchecked.
        List<Map<String, List<Object>>> schemefilters = filterValues.get("schemefilter");
        if (schemefilters != null) {
            boolean existsProject = false;
            for (Map<String, List<Object>> schemefilter : schemefilters) {
                List<Object> fieldName = schemefilter.get("FieldName");
                // Only the first value of each entry is compared; a scheme such as FieldName
                // ["project.number"] with Value [""] is rejected by the empty check below.
                if (StringUtils.equals(fieldName.get(0).toString(), "project.number")) {
                    existsProject = true;
                    List<Object> value = schemefilter.get("Value");
                    // 已经包含在结构项目上，则判断项目的值是否为空
                    String projectNum = value.get(0).toString();
                    if (StringUtils.isEmpty(projectNum)) {
                        throw new KDBizException(
                            ResManager.loadKDString("方案查询项目号过滤条件值不能为空。", "BdWbsListPlugin_0", "bd-assistant-formplugin", new Object[0]));
                    }
                }
            }
            if (!existsProject) {
                // 提示配置项目号的过滤条件
                throw new KDBizException(
                    ResManager.loadKDString("方案查询未设置项目号过滤条件。", "BdWbsListPlugin_1", "bd-assistant-formplugin", new Object[0]));
            }
        }

        super.filterContainerSearchClick(args);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Only new records get a project; a control filter on project.id overrides the cached
        // default.
        if (e.getParameter().getStatus() == OperationStatus.ADDNEW) {
            ControlFilters controlFilters = getControlFilters();
            String projectIdStr = this.getPageCache().get("defprojectid");
            if (controlFilters != null) {
                List<Object> filters = controlFilters.getFilter("project.id");
                // 初始化定位到当前项目第一级
                if (filters != null && !filters.isEmpty()) {
                    projectIdStr = filters.get(0).toString();
                }
            }

            if (!StringUtils.isEmpty(projectIdStr)) {
                // Passed as a Long; BdWbsEdit.afterCreateNewData sets it on the new record's
                // project field.
                e.getParameter().setCustomParam("project", Long.parseLong(projectIdStr));
            }
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // 树节点按创建时间排序
        TreeListModel treemodel = (TreeListModel) this.getTreeListView().getTreeModel();
        Map<String, Object> queryParas = treemodel.getQueryParas();
        // This and the project filter are set before super.refreshNode so they are already in the
        // query when the nodes load.
        queryParas.put("order", "createtime asc");
        // 补充项目id过滤条件，否则会展示所有项目的数据
        long projectId = getSelectProjectId();
        // The filter of an earlier refresh is replaced. 0 means no project could be resolved, so no
        // project filter is added.
        treemodel.getTreeFilter().removeIf(filter -> "project.id".equals(filter.getProperty()));
        if (projectId != 0L) {
            QFilter qFilter = new QFilter("project.id", QCP.equals, projectId);
            treemodel.getTreeFilter().add(qFilter);
        }
        super.refreshNode(e);
    }

    /**
     * 初始化树
     */
    @Override
    public void initializeTree(EventObject e) {
        this.cacheDefProject();
        super.initializeTree(e);
    }

    /**
     * 缓存默认项目id
     */
    private void cacheDefProject() {
        QFilter[] qFilters = new QFilter[2];
        qFilters[0] = new QFilter("status", QCP.equals, "C");
        qFilters[1] = new QFilter("enable", QCP.equals, "1");
        // Sorted by number with a limit of 1, so only the lowest-numbered qualifying project is
        // cached.
        DynamicObjectCollection query = QueryServiceHelper.query("bd_project", "id", qFilters, "number", 1);
        if (!query.isEmpty()) {
            String id = query.get(0).getString("id");
            this.getPageCache().put("defprojectid", id);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long projectId = this.getSelectProjectId();
        // With 0 no project was resolved, and the root keeps its default text.
        if (projectId != 0L) {
            // 将树根节点文本改成项目的名称和编号
            DynamicObject project =
                BusinessDataServiceHelper.loadSingleFromCache(projectId, "bd_project", "number,name");
            // For example, a project named "Alpha" with number "P001" labels the root
            // "Alpha(P001)".
            getTreeModel().getRoot()
                .setText(project.getString("name") + '(' + project.getString("number") + ')');
        }
    }

    /**
     * 获取选择的projectid
     */
    private long getSelectProjectId() {
        // 方案查询
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // A scheme-search filter on project.id is used only when its value is a Long; other value
        // types fall through.
        for (QFilter qFilter : qFilters) {
            if (StringUtils.equals("project.id", qFilter.getProperty())) {
                Object value = qFilter.getValue();
                if (value instanceof Long) {
                    return Long.parseLong(qFilter.getValue().toString());
                }
            }
        }
        // 项目id相关的才返回，走方案查询的
        if (!qFilters.isEmpty()) {
            return 0L;
        }

        // With no control filters the cached default id is used. With control filters, project.id
        // takes precedence, then project.number looked up in bd_project.
        ControlFilters controlFilters = getControlFilters();
        String projectIdStr = this.getPageCache().get("defprojectid");
        if (controlFilters != null) {
            List<Object> filters = controlFilters.getFilter("project.id");
            if (filters != null && !filters.isEmpty()) {
                // 初始化定位到当前项目第一级
                projectIdStr = filters.get(0).toString();
            } else {
                filters = controlFilters.getFilter("project.number");
                if (filters == null || filters.isEmpty()) {
                    // Control filters without a project id or number give 0, even when a default
                    // id is cached.
                    return 0L;
                }
                String projectNum = filters.get(0).toString();
                QFilter qFilter = new QFilter("number", QCP.equals, projectNum);
                DynamicObject project = QueryServiceHelper.queryOne("bd_project", "id", qFilter.toArray());
                // An unknown number leaves the cached default in place; for example, "P001"
                // resolves to that project's id only if a bd_project with that number exists.
                if (project != null) {
                    projectIdStr = project.getString("id");
                }
            }
        }
        if (StringUtils.isEmpty(projectIdStr)) {
            return 0L;
        }
        return Long.parseLong(projectIdStr);
    }
}
