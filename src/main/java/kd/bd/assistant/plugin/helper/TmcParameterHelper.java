/*
 * Tells where sensitive parameters live and reads app parameters. The three resolvers ignore the
 * parameter name and always return the bank-enterprise app id, the fisbankroll org function field
 * and view type 8. Parameters are read under the view type "08" string.
 */
package kd.bd.assistant.plugin.helper;

import kd.bd.assistant.plugin.enums.AppEnum;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 敏感参数所属应用、组织职能和组织视图，及应用参数读取。
 * 可变更的敏感参数（bei003、bei014、landapproval）都是银企互联的资金参数。
 */
public class TmcParameterHelper {
    private static final String FUND_VIEW_TYPE = "08";
    private static final String BANKROLL_ORG_FIELD = "fisbankroll";

    public static String getAppId(String changeParam) {
        return AppEnum.BEI.getId();
    }

    /**
     * 组织需具备的职能标识字段（bos_org）
     */
    public static String getOrgTypeField(String changeParam) {
        return BANKROLL_ORG_FIELD;
    }

    public static long getOrgViewTypeId(String changeParam) {
        // "08" parses to 8.
        return Long.parseLong(FUND_VIEW_TYPE);
    }

    public static Object getAppParameter(String appId, Long orgId, String key) {
        return SystemParamServiceHelper.getAppParameter(appId, FUND_VIEW_TYPE, orgId, 0L, key);
    }

    public static int getAppIntParameter(String appId, Long orgId, String key) {
        Object value = getAppParameter(appId, orgId, key);
        // Missing or blank values give 0 and surrounding spaces are trimmed; non-numeric text
        // throws NumberFormatException.
        return value == null || value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
    }
}
