/*
 * Forwards a set of material accounting info ids to the inventory accounting app's remote service,
 * which refreshes the inventory category on its bills and balances; nothing is sent for null or
 * empty input.
 */
package kd.bd.assistant.cal;

import java.util.ArrayList;
import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 存货核算服务
 */
public class CalMServiceHelper {

    /**
     * 由存货核算按物料核算信息刷新其单据和余额的存货类别
     */
    public static void materialCategoryChangedRefreshCalData(Set<Long> materialCalInfoIds) {
        if (materialCalInfoIds == null || materialCalInfoIds.isEmpty()) {
            return;
        }
        // The set is copied into an ArrayList and passed as the only argument of the remote
        // service call.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalMaterialCategoryService",
                "materialCategoryChangedRefreshCalData", new Object[]{new ArrayList<>(materialCalInfoIds)});
    }
}
