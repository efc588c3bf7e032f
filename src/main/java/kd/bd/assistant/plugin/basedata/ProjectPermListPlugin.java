/*
 * Blocks unaudit and delete on the project list for any selected project whose system type number
 * differs from the base cloud number. Before each operation it loads the selected rows as
 * bd_project records and maps each project number to its system type number. It then builds one
 * tip line for each project that does not match. If any tip was built, it shows the tips and
 * cancels the whole operation.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 项目业务应用权限分配列表插件
 *
 */
public class ProjectPermListPlugin extends AbstractTreeListPlugin {
    private static final String OPERATE_DELETE = "delete";
    private static final String OPERATE_UNAUDIT = "unaudit";
    /**
     * A project whose system type number equals this value may be unaudited or deleted here. Any
     * other system type means the project belongs to another business application.
     */
    private static final String BASE_CLOUD_NUMBER = "BAMP";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        BillList billList = this.getControl("billlistap");
        // Without the list control there are no selected rows to check, so the operation goes
        // ahead unchecked.
        if (billList == null) {
            return;
        }

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObject[] bdProjects =
                BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bd_project"));
        // The map is keyed by project number, so when two selected projects share a number only
        // the later system type is kept. A project with no system type never enters the map and so
        // is never blocked.
        Map<String, String> systemTypeMap = new HashMap<>(16);
        for (DynamicObject project : bdProjects) {
            DynamicObject systemType = project.getDynamicObject("systemtypebase");
            if (systemType != null) {
                String systemTypeNumber = systemType.getString("number");
                String proNumber = project.getString("number");
                systemTypeMap.put(proNumber, systemTypeNumber);
            }
        }
        StringBuilder tips = new StringBuilder();
        for (Map.Entry<String, String> entry : systemTypeMap.entrySet()) {
            String proNumber = entry.getKey();
            String systemTypeNumber = entry.getValue();
            boolean checkResult = StringUtils.equals(systemTypeNumber, BASE_CLOUD_NUMBER);
            if (!checkResult) {
                // Only unaudit and delete add tips. Any other operation key passes through the
                // loop with nothing appended, so it is not cancelled.
                switch (operateKey) {
                    case OPERATE_UNAUDIT: {
                        tips.append(String.format(
                                ResManager.loadKDString("项目：%s 由其他业务应用创建，不允许反审核。如有需要，请在源业务应用中操作。%n",
                                        "ProjectPermListPlugin_0", "bd-assistant-formplugin"), proNumber));
                        break;
                    }
                    case OPERATE_DELETE: {
                        tips.append(String.format(
                                ResManager.loadKDString("项目：%s 由其他业务应用创建，不允许删除。如有需要，请到源业务应用中操作。%n",
                                        "ProjectPermListPlugin_1", "bd-assistant-formplugin"), proNumber));
                        break;
                    }
                }
            }
        }
        // For example, one project with system type "X" in a delete adds one line. That cancels
        // the delete for every selected row, including rows that would have been allowed.
        if (StringUtils.isNotEmpty(tips.toString())) {
            this.getView().showTipNotification(tips.toString());
            args.setCancel(true);
        }
    }
}
