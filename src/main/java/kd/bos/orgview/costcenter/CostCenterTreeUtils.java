/*
 * Reads cost accounting background parameters, stored as key/value rows of cad_bgparam, as strings
 * with a fallback default. The long-number connector is one such parameter, and it defaults to a
 * dot.
 */
package kd.bos.orgview.costcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本中心树工具：成本核算后台参数（cad_bgparam 的 key/value）
 */
public class CostCenterTreeUtils {
    private static final String BG_PARAM = "cad_bgparam";

    /**
     * 后台参数的值，未设置时取默认值
     */
    public static String getCadBgParamForString(String key, String defaultValue) {
        DynamicObject param = QueryServiceHelper.queryOne(BG_PARAM, "value", new QFilter[]{new QFilter("key", "=", key)});
        String value = param == null ? null : param.getString("value");
        // A missing row, a null value or a blank value all fall back to defaultValue; any other
        // value comes back with surrounding whitespace removed.
        return StringUtils.isBlank(value) ? defaultValue : value.trim();
    }

    /**
     * 长编码连接符
     */
    public static String getLongNumberDML() {
        return getCadBgParamForString("CostCenter_LongNumberDLM", ".");
    }
}
