/*
 * Stored values of sensitive parameters with display names that are localized through ResManager,
 * using a resource key built from the value.
 */
package kd.bd.assistant.plugin.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银企敏感参数的取值：bei003 的自定义控制或不控制，bei014 的单据状态。
 */
public enum BeiParamEnum {
    BEI_003_CUSTOM("custom", "自定义"),
    BEI_003_NONE("none", "不控制"),
    BEI_014_SAVE("A", "暂存"),
    BEI_014_SUBMIT("B", "已提交"),
    BEI_014_AUDIT("C", "已审核");

    private final String value;
    private final String name;

    BeiParamEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The Chinese name is the default text and the resource id comes from the value, e.g.
        // "BeiParamEnum_A".
        return ResManager.loadKDString(name, "BeiParamEnum_" + value, "bd-assistant-formplugin");
    }

    /**
     * 取值对应的名称，未知取值返回取值本身。
     */
    public static String getName(String value) {
        // Linear scan; an unmatched value, including null, is returned unchanged.
        for (BeiParamEnum item : values()) {
            if (item.value.equals(value)) {
                return item.getName();
            }
        }
        return value;
    }
}
