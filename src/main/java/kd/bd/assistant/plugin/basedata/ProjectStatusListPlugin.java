/*
 * List plugin for project statuses. packageData shows a generic label for statuses without a kind
 * and a fixed link text in the permission column. beforeCreateListColumns hides that column when
 * the list is opened as a lookup (bos_listf7). setFilter applies a kind filter to lookups not
 * opened with open_from_status, the same filter the basedata controller uses, but reads the kind
 * from the parent page's model. Clicking the permission column checks two permissions of the
 * current user and opens that status's bd_projectstatus_perm record in a new main tab, editable or
 * view-only.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ProjectStatusListPlugin extends AbstractListPlugin {
    /**
     * Field key of the permission column, shared by row formatting, lookup column hiding and the
     * hyperlink handler.
     */
    private static final String STATUS_PERM_TBL = "tblstatusperm";

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        // Only column formatting events have a ColumnDesc source with a field key to match.
        if (packageDataEvent.getSource() instanceof ColumnDesc) {
            DynamicObject dObject = packageDataEvent.getRowData();
            DynamicObject projectKind = dObject.getDynamicObject("projectkind");
            if (projectKind == null) {
                // 项目分类为空时，分类名称显示（通用）
                ColumnDesc column = (ColumnDesc) packageDataEvent.getSource();
                if ("projectkind.name".equals(column.getFieldKey())) {
                    packageDataEvent.setFormatValue(
                            ResManager.loadKDString("（通用）", "ProjectStatusListPlugin_2", "bd-assistant-formplugin"));
                }
            }
            ColumnDesc column = (ColumnDesc) packageDataEvent.getSource();
            // This applies to every row whatever its kind, so the column always shows the fixed
            // link text instead of any stored value.
            if (STATUS_PERM_TBL.equals(column.getFieldKey())) {
                packageDataEvent.setFormatValue(ResManager
                        .loadKDString("业务单据权限列表", "ProjectStatusListPlugin_3", "bd-assistant-formplugin"));
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        String formId = this.getView().getFormShowParameter().getFormId();
        // Only the lookup form changes the permission column; the full list leaves it as designed.
        if ("bos_listf7".equals(formId)) {
            List<IListColumn> listColumns = args.getListColumns();
            for (IListColumn listColumn : listColumns) {
                if (STATUS_PERM_TBL.equals(listColumn.getListFieldKey())) {
                    listColumn.setVisible(0);
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String formId = this.getView().getFormShowParameter().getFormId();
        Object openFromStatus = this.getView().getFormShowParameter().getCustomParam("open_from_status");
        // Filtering applies only to lookups; a caller that sets open_from_status gets the
        // unfiltered list.
        if (!"bos_listf7".equals(formId) || openFromStatus != null) {
            return;
        }
        // F7 选择时按父页面的项目分类过滤
        // 获取父页面
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        // A blank parent page id leaves the list unfiltered. An unknown parent entity or a bos app
        // below does the same, without even the kind 0 filter.
        if (StringUtils.isBlank(parentPageId)) {
            return;
        }
        // The parent view's entity id gives the fields to search, and its model gives their
        // current values.
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(parentView.getEntityId());
        if (dataEntityType == null) {
            return;
        }
        String appId = dataEntityType.getAppId();
        // 所属应用为系统服务时不过滤
        if ("bos".equals(appId)) {
            return;
        }
        Map<String, IDataEntityProperty> propertyMap = dataEntityType.getAllFields();
        String projectKindField = null;
        boolean addProjectKindFilter = false;

        // 先尝试查找项目分类字段
        for (Map.Entry<String, IDataEntityProperty> propertyEntry : propertyMap.entrySet()) {
            if (!(propertyEntry.getValue() instanceof BasedataProp)) {
                continue;
            }
            String baseEntityId = ((BasedataProp) propertyEntry.getValue()).getBaseEntityId();
            if (StringUtils.equals(baseEntityId, "bd_projectkind")) {
                projectKindField = propertyEntry.getKey();
                break;
            }
        }

        // 如果找到项目分类字段，则使用该字段进行过滤
        if (projectKindField != null) {
            // If the kind field is empty, the project fields are skipped and the kind 0 filter
            // below applies.
            DynamicObject projectKind = (DynamicObject) parentView.getModel().getValue(projectKindField);
            if (projectKind != null) {
                e.getQFilters()
                        .add(new QFilter("projectkind", "=", projectKind.getPkValue())
                                .or("projectkind", "=", 0L));
                addProjectKindFilter = true;
            }
        } else {
            // 如果没有找到项目分类字段，则尝试从项目字段推断
            for (Map.Entry<String, IDataEntityProperty> propertyEntry : propertyMap.entrySet()) {
                if (propertyEntry.getValue() instanceof BasedataProp) {
                    String baseEntityId = ((BasedataProp) propertyEntry.getValue()).getBaseEntityId();
                    if (StringUtils.equals(baseEntityId, "bd_project")) {
                        String projectField = propertyEntry.getKey();
                        if (kd.bos.util.StringUtils.isNotEmpty(projectField)) {
                            DynamicObject project = (DynamicObject) parentView.getModel().getValue(projectField);
                            if (project != null) {
                                // 加载项目实体并获取项目分类
                                DynamicObject bdProject =
                                        BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bd_project");
                                if (bdProject != null) {
                                    DynamicObject group = bdProject.getDynamicObject("group"); // 项目分类字段
                                    if (group != null) {
                                        // 项目分类不为空则过滤出该分类及通用的项目状态
                                        e.getQFilters()
                                                .add(new QFilter("projectkind", "=", group.getPkValue())
                                                        .or("projectkind", "=", 0L));
                                        addProjectKindFilter = true;
                                        // As with the kind field, the first project with a kind decides.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // 如果上述逻辑都未添加过滤，则只过滤出不属于分类的项目状态
        if (!addProjectKindFilter) {
            // Reached when no kind was found, so only generic statuses are offered.
            e.getQFilters().add(new QFilter("projectkind", "=", 0L));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        // The clicked row's key is read before the column is checked; links in other columns get
        // no handling here.
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        Object pkValue = list.getCurrentSelectedRowInfo().getPrimaryKeyValue();
        if (STATUS_PERM_TBL.equals(fieldName)) {
            // Both checks use the current user's id against bd_projectstatus in the basedata app.
            // The first check gates any opening, and the second decides between view and edit.
            boolean viewPerm = PermissionServiceHelper.checkPermission(
                    Long.valueOf(RequestContext.get().getCurrUserId()), "basedata", "bd_projectstatus", "4JFHJ5OL3I1O");
            boolean editPerm = PermissionServiceHelper.checkPermission(
                    Long.valueOf(RequestContext.get().getCurrUserId()), "basedata", "bd_projectstatus", "4JFHKU/TETYO");
            // 无查看权限则提示并取消
            if (!viewPerm) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("无项目状态业务单据权限范围查看权限，请向管理员咨询。", "ProjectStatusListPlugin_0",
                                "bd-assistant-formplugin"));
                args.setCancel(true);
                return;
            }

            // 加载项目状态权限单据
            QFilter proStatusFilter = new QFilter("projectstatus", "=", pkValue);
            DynamicObject statusPerm =
                    BusinessDataServiceHelper.loadSingle("bd_projectstatus_perm", new QFilter[] {proStatusFilter});
            // 构造打开参数
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("bd_projectstatus_perm");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 传递项目状态主键
            showParameter.setCustomParam("statusPkValue", pkValue);

            // If a record exists, it opens by id, view-only without edit permission. If none
            // exists, only a user with edit permission may open the form, with no id and no status
            // set.
            if (statusPerm != null) {
                showParameter.setPkId(statusPerm.getPkValue());
                if (!editPerm) {
                    showParameter.setStatus(OperationStatus.VIEW);
                }
                else {
                    showParameter.setStatus(OperationStatus.EDIT);
                }
            }
            else {
                if (!editPerm) {
                    getView().showErrorNotification(ResManager.loadKDString("此项目状态未设置业务单据权限过滤列表，无法查看。",
                            "ProjectStatusListPlugin_1", "bd-assistant-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
            // 打开界面
            this.getView().showForm(showParameter);
            // The click is cancelled after the form is shown, just as in the refusal paths.
            args.setCancel(true);
        }
    }
}
