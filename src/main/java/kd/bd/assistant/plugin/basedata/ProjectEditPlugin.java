/*
 * Edit form logic for bd_project records. New records get accountorg from an accounting create
 * org, and on binding the form takes parent or kind from custom parameters, then locks
 * "financeinfo" when the cost-object service reports cost objects for the project. Before save,
 * saveandnew and submit, it checks the plan dates and the chosen parent. It then writes the isleaf
 * flag of the old and new parent straight to the database. One listener on the parent and
 * profitcenter F7s narrows each selection list. Field changes keep useorg and org in step with
 * createorg and drop a parent whose kind no longer matches.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.assistant.projectkind.ProjectKindTreeService;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ProjectEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(ProjectEditPlugin.class);

    /**
     * Cloud, app and service names used together to reach the cost-object service in
     * lockFinanceInfoIfCostObjectExists.
     */
    private static final String COST_OBJECT_CLOUD_ID = "macc";
    private static final String COST_OBJECT_APP_ID = "cad";
    private static final String COST_OBJECT_SERVICE_NAME = "CostObjectService";

    private static final String STATUS_SAVE = "A"; // 保存状态

    private static final String KIND = "group";
    private static final String PARENT = "parent";
    private static final String CREATEORG = "createorg";
    private static final String USEORG = "useorg";
    private static final String ORG = "org";
    private static final String OPERATE_SAVE = "save";
    private static final String OPERATE_SUBMIT = "submit";
    private static final String OPERATE_UNSUBMIT = "unsubmit";
    private static final String OPERATE_REFRESH = "refresh";
    private static final String OPERATE_AUDIT = "audit";
    private static final String OPERATE_UNAUDIT = "unaudit";
    private static final String OPERATE_SAVEANDNEW = "saveandnew";

    /**
     * Supplies the project-kind tree for the permitted orgs when the parent F7 opens.
     */
    private ProjectKindTreeService projectKindTreeService = new ProjectKindTreeService();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject createOrg = dataEntity.getDynamicObject(CREATEORG);
        // The create org is copied only when it is flagged fisaccounting and accountorg is still
        // empty, so a preset accounting org is not overwritten.
        if (null != createOrg && createOrg.getBoolean("fisaccounting")
                && null == this.getModel().getValue("accountorg")) {
            this.getModel().setValue("accountorg", createOrg.getPkValue());
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 父级项目
        Long parentProId = (Long) this.getView().getFormShowParameter().getCustomParam("parentProId");
        if (parentProId != null) {
            // The parent is set before the kind is copied from it, so the kind check in
            // propertyChanged finds the two kinds equal and keeps the parent.
            this.getModel().setValue(PARENT, parentProId);
            DynamicObject parentPro = BusinessDataServiceHelper.loadSingle(parentProId, "bd_project");
            this.getModel().setValue(KIND, parentPro.get(KIND));
        } else {
            // 项目分类
            String projectKindId = (String) this.getView().getFormShowParameter().getCustomParam("projectKindId");
            // A kind id that contains "-" is ignored and the kind field stays as it is.
            if (StringUtils.isNotBlank(projectKindId) && !projectKindId.contains("-")) {
                this.getModel().setValue(KIND, projectKindId);
            }
        }

        // 已被成本对象使用后，锁定财务信息
        this.lockFinanceInfoIfCostObjectExists();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // Only save, saveandnew and submit are checked here; all other operations pass through
        // untouched.
        switch (operateKey) {
            case OPERATE_SAVE:
            case OPERATE_SAVEANDNEW:
            case OPERATE_SUBMIT:
                // 计划日期校验
                Date begin = (Date) this.getModel().getValue("planbegindate");
                Date end = (Date) this.getModel().getValue("planenddate");
                // The check needs both dates, and after() is strict, so equal begin and end dates
                // pass.
                if (begin != null && end != null) {
                    if (begin.after(end)) {
                        this.getView().showTipNotification(ResManager.loadKDString("计划完成日期不能早于计划开始日期",
                                "ProjectEditPlugin_0", "bd-assistant-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }
                // 修改上级
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // Parent checks run only in EDIT status, since a new record has no stored
                // longnumber to compare against.
                if (status != null && status.equals(OperationStatus.EDIT)) {
                    Object id = this.getModel().getValue("id");
                    DynamicObject oldPro = BusinessDataServiceHelper.loadSingle(id, "bd_project");
                    // longnumber holds the "!"-separated path of the stored record. If it is
                    // "P1!P2", a parent with "P1!P2!P3" is rejected as a descendant, while
                    // "P1!P20" is allowed because the "!" separator must follow.
                    String longnumber = oldPro.getString("longnumber");
                    DynamicObject parentPro = (DynamicObject) this.getModel().getValue(PARENT);
                    if (parentPro != null) {
                        if (parentPro.getPkValue().toString().equals(id.toString())) {
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString("不能选择本身作为上级",
                                            "ProjectEditPlugin_1", "bd-assistant-formplugin", new Object[0]));
                            args.setCancel(true);
                        } else if (parentPro.getString("longnumber").startsWith(longnumber + "!")) {
                            this.getView()
                                    .showTipNotification(ResManager.loadKDString("不能选择下级节点作为上级",
                                            "ProjectEditPlugin_2", "bd-assistant-formplugin", new Object[0]));
                            args.setCancel(true);
                        }
                    }
                }
                if (args.isCancel()) {
                    break;
                }
                DynamicObject parentNow = (DynamicObject) this.getModel().getValue(PARENT);
                Object pkId = this.getModel().getValue("id");
                // Whether the record is new is decided by querying the database for its id, not by
                // the form status.
                boolean isSaved = QueryServiceHelper.exists("bd_project", pkId);
                // These isleaf updates are written only when the date and parent checks above pass.
                if (!isSaved && parentNow != null && (Long) parentNow.getPkValue() != 0L) {
                    // 新建并保存时，如果选择了父级则要修改父级is_leaf的值
                    DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentNow.getPkValue(), "bd_project");
                    // The parent's isleaf is written directly with SaveServiceHelper, outside this
                    // record's own save.
                    if (parent != null) {
                        parent.set("isleaf", false);
                        SaveServiceHelper.update(parent);
                    }
                } else if (isSaved) {
                    DynamicObject project = BusinessDataServiceHelper.loadSingle(pkId, "bd_project");
                    if (project != null) {
                        // 修改上级，维护原上级is_leaf字段
                        DynamicObject dbParent = project.getDynamicObject(PARENT);
                        DynamicObject parent = (DynamicObject) this.getModel().getValue(PARENT);
                        if (dbParent != null) {
                            Object oldParentPK = dbParent.getPkValue();
                            // Finds other projects under the stored parent, excluding this one; if
                            // there are none, the old parent becomes a leaf.
                            QFilter parentExMeFilter = new QFilter(PARENT, "=", oldParentPK);
                            parentExMeFilter.and(new QFilter("id", "!=", pkId));
                            DynamicObject[] otherChildren = BusinessDataServiceHelper.load("bd_project", "id,parent", parentExMeFilter.toArray());
                            if (otherChildren.length < 1) {
                                DynamicObject oldParent = BusinessDataServiceHelper.loadSingle(oldParentPK, "bd_project");
                                oldParent.set("isleaf", true);
                                SaveServiceHelper.update(oldParent);
                            }
                        }
                        // 如果添加了上级 维护上级is_leaf字段
                        if (parent != null) {
                            Object newParentPK = parent.getPkValue();
                            DynamicObject newParent = BusinessDataServiceHelper.loadSingle(newParentPK, "bd_project");
                            if (newParent.getBoolean("isleaf")) {
                                newParent.set("isleaf", false);
                            }
                            // update runs even when newParent was already a non-leaf.
                            SaveServiceHelper.update(newParent);
                        }
                    }
                }

                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();

        if (operationResult == null || !operationResult.isSuccess()) {
            // 操作未成功时无需刷新界面
            return;
        }

        switch (operateKey) {
            case OPERATE_SUBMIT:
            case OPERATE_UNSUBMIT:
            case OPERATE_AUDIT:
            case OPERATE_UNAUDIT:
                // The form is reloaded after these status-changing operations so it shows the
                // stored status.
                this.getView().invokeOperation(OPERATE_REFRESH);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (name) {
            case CREATEORG:
                // A new create org is copied to both the use org and org fields.
                this.getModel().setValue(USEORG, newValue);
                this.getModel().setValue(ORG, newValue);
                break;
            case KIND:
                DynamicObject parentPro = (DynamicObject) this.getModel().getValue(PARENT);
                if (parentPro != null) {
                    DynamicObject parentProkind = parentPro.getDynamicObject(KIND);
                    // The parent is cleared when its kind and the new kind differ, including one
                    // of them being empty. For example, parent kind K1 and new kind K2 clears it,
                    // while both empty keeps it.
                    if ((parentProkind == null && newValue != null)
                            || (parentProkind != null && newValue == null)
                            || (parentProkind != null && newValue != null
                            && !parentProkind.getPkValue().equals(((DynamicObject) newValue).getPkValue()))) {
                        this.getModel().setValue(PARENT, null);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit parentEdit = this.getControl(PARENT);
        // One listener serves both F7 fields; beforeF7Select tells them apart by property name.
        parentEdit.addBeforeF7SelectListener(this);

        BasedataEdit profitCenterWidget = this.getControl("profitcenter");
        profitCenterWidget.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String key = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

        switch (key) {
            case PARENT:
                // 上级项目，只过滤项目分类有权限控制
                List<Long> permOrgList = this.getAllPermOrgsByPermItem("15",
                        String.valueOf(RequestContext.get().getCurrUserId()),
                        this.getView().getFormShowParameter().getAppId(), "bd_projectkind", "47150e89000000ac");
                // The kind tree is limited to kinds visible to the orgs where the user holds the
                // bd_projectkind permission item.
                List<DynamicObject> projectKindList = projectKindTreeService.getTreeDataByOrgList(permOrgList);

                List<Object> projectKindIds = projectKindList.stream().map(DataEntityBase::getPkValue)
                        .collect(Collectors.toList());

                List<QFilter> listFilters = param.getListFilterParameter().getQFilters();
                List<QFilter> treeFilters = param.getTreeFilterParameter().getQFilters();
                // Restricts the left-hand kind tree of the F7 to those kinds.
                treeFilters.add(new QFilter("id", "in", projectKindIds));

                QFilter orgNotKindFilter = new QFilter(KIND, "=", 0L);
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_project", permOrgList, false);
                orgNotKindFilter = orgNotKindFilter.and(baseDataFilter);
                QFilter kindFilter = new QFilter(KIND, "in", projectKindIds);
                // A listed project must have a permitted kind, or have no kind (0) and pass the
                // base data filter for the permitted orgs.
                listFilters.add(kindFilter.or(orgNotKindFilter));
                // Tells the opened list it is serving as the parent F7.
                param.setCustomParam("ParentF7", true);
                break;
            case "profitcenter":
                Object accountOrgObj = this.getModel().getValue("accountorg");
                // The profit center list depends on the accounting org, so the F7 is blocked until
                // one is chosen.
                if (accountOrgObj == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。",
                            "ProjectEditPlugin_3", "bd-assistant-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<QFilter> profitCenterFilters =  param.getListFilterParameter().getQFilters();
                Set<Long> orgIds = new HashSet<>();
                DynamicObject accountOrg = (DynamicObject) accountOrgObj;
                orgIds.add(accountOrg.getLong("id"));

                //根据核算组织ID 查询当前核算组织所在的利润中心
                Map<Long, List<Long>> profitCenterIdMap = (Map<Long, List<Long>>) DispatchServiceHelper.invokeBizService("bd", "bd",
                        "ProfitCenterService", "getProfitCenterIdsByOrg", new Object[]{orgIds});
                // When the service returns nothing for the org, the list is restricted to id 0
                // instead of being left unfiltered.
                if(!profitCenterIdMap.isEmpty()) {
                    List<Long> profitCenterIds = profitCenterIdMap.get(accountOrg.getLong("id"));
                    if(profitCenterIds.size() > 0) {
                        profitCenterFilters.add(new QFilter("id", "in", profitCenterIds));
                    } else {
                        profitCenterFilters.add(new QFilter("id", "=", 0L));
                    }
                } else {
                    profitCenterFilters.add(new QFilter("id", "=", 0L));
                }
            // The profitcenter case has no break and falls through to default, which only breaks.
            default:
                break;
        }
    }

    /**
     * Returns the org ids for which the user holds the permission item on the entity. Full org
     * permission is expanded to the root org and all its subordinates, using view type "15", the
     * same value the single caller passes.
     */
    private List<Long> getAllPermOrgsByPermItem(String orgViewType, String userId, String appId, String entityNum,
                                                String permItemId) {
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.parseLong(userId), orgViewType, appId,
                entityNum, permItemId);
        if (result.hasAllOrgPerm()) {
            List<Long> orgList = new ArrayList<>(10);
            orgList.add(OrgUnitServiceHelper.getRootOrgId());
            return OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf("15"), orgList, true);
        } else {
            return result.getHasPermOrgs();
        }
    }

    /**
     * 已被成本对象使用后，锁定财务信息
     */
    private void lockFinanceInfoIfCostObjectExists() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        Object pkValue = dataEntity.getPkValue();
        
        // A record that has not been saved has no Long id, or an id of 0, so there is nothing to
        // check.
        if (!(pkValue instanceof Long) || (Long) pkValue == 0L) {
            return;
        }
        
        long projectId = (Long) pkValue;
        
        String status = dataEntity.getString("status");
        // Only status STATUS_SAVE is checked; in other statuses the
        // finance fields are left as the form sets them.
        if (!STATUS_SAVE.equals(status)) {
            return;
        }
        
        // The service takes a set of ids and answers with a map keyed by project id.
        Set<Long> projectIdSet = Collections.singleton(projectId);
        
        // Any failure of the remote call is logged and the fields stay editable.
        try {
            @SuppressWarnings("unchecked")
            Map<Long, Set<Long>> result = (Map<Long, Set<Long>>) DispatchServiceHelper.invokeBizService(
                    COST_OBJECT_CLOUD_ID, COST_OBJECT_APP_ID, COST_OBJECT_SERVICE_NAME, 
                    "getCostObjectByProject", new Object[]{projectIdSet});
            
            if (result != null && !result.isEmpty()) {
                Set<Long> costObjectIds = result.get(projectId);
                // Finance info is locked only when this project's entry holds at least one cost
                // object id.
                if (costObjectIds != null && !costObjectIds.isEmpty()) {
                    this.getView().setEnable(false, "financeinfo");
                    log.info("lockFinanceInfoIfCostObjectExists: project[{}] has cost objects, finance fields locked", projectId);
                }
            }
        } catch (Exception e) {
            log.error("lockFinanceInfoIfCostObjectExists: failed to call CostObjectService for project[{}]", projectId, e);
        }
    }
}
