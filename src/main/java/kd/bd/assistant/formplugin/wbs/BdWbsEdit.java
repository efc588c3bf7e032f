/*
 * Sets defaults on a new or copied WBS record. On creation it takes the project passed by the
 * list's add action. It then resets three flags: plan off, check on, invoice off. It then derives
 * the accounting org from the parent task, the project or the creating org, in that order. A copy
 * only resets the flags and keeps the copied project and accounting org.
 */
package kd.bd.assistant.formplugin.wbs;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;

public class BdWbsEdit extends AbstractBasePlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        // bd_assistant_wbs的新增页面，应该从列表的项目下钻获取项目外层检索过滤条件
        Object project = this.getView().getFormShowParameter().getCustomParam("project");
        if (project != null) {
            // Setting the project first makes dataEntity, read later, hold this project when the
            // accounting org is derived.
            this.getModel().setValue("project", project);
        }

        // 设置系统参数默认值
        Object projectObj = this.getModel().getValue("project");
        this.setParamValue(projectObj);

        // 根据项目和上级任务，给核算组织赋值
        DynamicObject parentWbs = dataEntity.getDynamicObject("parent");
        DynamicObject projectDyn = dataEntity.getDynamicObject("project");
        DynamicObject createOrg = dataEntity.getDynamicObject("createorg");
        DynamicObject accountingOrgValue = null;

        // First match wins: a parent task's accounting org, then the project's "accountorg", then
        // the creating org only if it is flagged "fisaccounting"; otherwise the field is cleared
        // to null.
        if (parentWbs != null && parentWbs.getDynamicObject("accountingorg") != null) {
            accountingOrgValue = parentWbs.getDynamicObject("accountingorg");
        } else if (projectDyn != null && projectDyn.getDynamicObject("accountorg") != null) {
            accountingOrgValue = projectDyn.getDynamicObject("accountorg");
        } else if (createOrg != null && createOrg.getBoolean("fisaccounting")) {
            accountingOrgValue = createOrg;
        }
        dataEntity.set("accountingorg", accountingOrgValue);
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        // 设置系统参数默认值
        Object projectObj = this.getModel().getValue("project");
        this.setParamValue(projectObj);
    }

    /**
     * 设置参数默认值
     */
    private void setParamValue(Object projectObj) {
        this.getModel().setValue("isplan", false);
        this.getModel().setValue("ischeck", true);
        this.getModel().setValue("isinvoice", false);
    }

    
}
