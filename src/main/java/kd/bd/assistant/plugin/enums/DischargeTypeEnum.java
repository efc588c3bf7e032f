/*
 * Constants whose getValue gives the single-letter code stored for the discharge type parameter.
 */
package kd.bd.assistant.plugin.enums;

/**
 * 存货核算暂估冲回方式（参数 dischargetype 的存储值）
 */
public enum DischargeTypeEnum {
    BEGINPERIODCLEAR("A"),
    BILLCOMECLEAR("B"),
    UNCLEAR("C");

    private final String value;

    DischargeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
