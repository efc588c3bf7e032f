/*
 * Reads the inventory accounting app parameter refreshinventorycategory for the current request's
 * org and turns it into a boolean.
 */
package kd.bd.assistant.cal;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 存货核算参数
 */
public class CalMServiceUtils {
    private static final String CAL_APP_ID = "/KIUHEXROK3D";

    /**
     * 物料存货类别变更时是否刷新存货核算单据和余额的存货类别（存货核算参数 refreshinventorycategory）
     */
    public static boolean refreshCalInventoryCategory() {
        Object value = SystemParamServiceHelper.getAppParameter(CAL_APP_ID, "10", RequestContext.get().getOrgId(), 0L,
                "refreshinventorycategory");
        // Only "true" in any case or "1" count as enabled; null or any other text gives false.
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }
}
