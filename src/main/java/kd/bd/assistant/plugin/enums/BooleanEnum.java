/*
 * Maps the strings "true" and "false" to localized yes and no names.
 */
package kd.bd.assistant.plugin.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BooleanEnum {
    TRUE("true", "是"),
    FALSE("false", "否");

    private final String value;
    private final String name;

    BooleanEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching is case-sensitive, so "TRUE" or null returns null; the resource id is built from
     * the value, e.g. "BooleanEnum_true".
     */
    public static String getName(String value) {
        for (BooleanEnum item : values()) {
            if (item.value.equals(value)) {
                return ResManager.loadKDString(item.name, "BooleanEnum_" + value, "bd-assistant-formplugin");
            }
        }
        return null;
    }
}
