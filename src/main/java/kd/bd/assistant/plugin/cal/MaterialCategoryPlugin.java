package kd.bd.assistant.plugin.cal;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @desc: 存货类别表单插件
 *
 */
public class MaterialCategoryPlugin extends AbstractBasePlugIn {

    /**
     * Appends a copy suffix to the number and name of the copied record.
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        // As for groups: a copied "C01" becomes "C01+copy". An empty value still gets the suffix.
        this.getModel().setValue("number", this.getModel().getValue("number") + "+copy");
        this.getModel().setValue("name",this.getModel().getValue("name") + "+copy");
    }

    /**
     * Name and remark are editable only for super users or users with the modify permission.
     *
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        String appid = this.getView().getFormShowParameter().getAppId();
        String entityNumber = this.getView().getEntityId();
        // Super users skip the permission check entirely. Other users need the given permission
        // item for this app and entity, or name and remark become read-only.
        boolean checkPermission = true;
        // The current user id is converted with Long.valueOf for the permission check.
        if (!PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())
                && !PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                appid, entityNumber, "4715a0df000000ac")) {
            checkPermission = false;
        }

        this.getView().setEnable(checkPermission, "name","remark");
    }
}
