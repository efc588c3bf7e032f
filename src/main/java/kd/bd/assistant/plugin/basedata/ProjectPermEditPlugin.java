/*
 * Blocks unaudit and delete on a project whose systemtypebase number is non-empty and not "BAMP",
 * showing a tip. A project with no system type, an empty number or "BAMP" in any letter case can
 * still be unaudited and deleted.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * 项目表单插件：由其他业务应用创建的项目不允许反审核和删除
 */
public class ProjectPermEditPlugin extends AbstractBasePlugIn {
    private static final String OPERATE_DELETE = "delete";
    private static final String OPERATE_UNAUDIT = "unaudit";
    private static final String BASE_CLOUD_NUMBER = "BAMP";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        Object systemType = this.getModel().getValue("systemtypebase");
        // With no system type set, no operation is restricted.
        if (systemType == null) {
            return;
        }

        String systemTypeNumber = ((DynamicObject) systemType).getString("number");
        // For example, "bamp" gives false and the operation goes ahead, while any other non-empty
        // number gives true and blocks unaudit and delete.
        boolean checkResult = StringUtils.isNotEmpty(systemTypeNumber)
                && !StringUtils.equalsIgnoreCase(BASE_CLOUD_NUMBER, systemTypeNumber);
        switch (operateKey) {
            case OPERATE_UNAUDIT:
                if (checkResult) {
                    // The operation is cancelled first; the tip only explains why.
                    args.setCancel(true);
                    this.getView()
                            .showTipNotification(
                                    ResManager.loadKDString("项目由其他业务应用创建，不允许反审核。如有需要，请在源业务应用中操作。",
                                            "ProjectPermEditPlugin_0", "bd-assistant-formplugin", new Object[0]));
                }
                break;
            case OPERATE_DELETE:
                if (checkResult) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("项目由其他业务应用创建，不允许删除。如有需要，请到源业务应用中操作。",
                            "ProjectPermEditPlugin_1", "bd-assistant-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }

    }
}
