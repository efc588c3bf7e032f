/*
 * Maps filter comparison ids to display names and to functions that render a JavaScript boolean
 * expression from a variable name and an already quoted value list. of looks up a constant by id,
 * and containById and isNotSupportType build on it; the relative date ranges have no renderer and
 * count as unsupported. getJs returns an empty string for those instead of failing.
 */
package kd.bd.assistant.plugin.constant;

import java.util.function.BiFunction;

/**
 * 过滤条件比较符，及其对应的JS表达式。
 * 相对日期区间（本周、本月、本季度等）没有固定的比较值，不能写成JS表达式，属于不支持的比较符。
 */
public enum CompareTypeEnum {
    EQUAL("67", "等于", (n, v) -> n + " == " + v),
    NOT_EQUAL("68", "不等于", (n, v) -> n + " != " + v),
    GREATER("69", "大于", (n, v) -> n + " > " + v),
    GREATER_EQUAL("70", "大于或等于", (n, v) -> n + " >= " + v),
    LESS("71", "小于", (n, v) -> n + " < " + v),
    LESS_EQUAL("72", "小于或等于", (n, v) -> n + " <= " + v),
    /**
     * With variable x and values 'a','b' this renders ['a','b'].indexOf(x) >= 0.
     */
    IN("73", "包含任一", (n, v) -> "[" + v + "].indexOf(" + n + ") >= 0"),
    NOT_IN("74", "不包含任一", (n, v) -> "[" + v + "].indexOf(" + n + ") < 0"),
    /**
     * Appending '' coerces the variable to text before indexOf, so numbers can be searched too: x
     * and 'ab' give (x + '').indexOf('ab') >= 0.
     */
    LIKE("75", "包含", (n, v) -> "(" + n + " + '').indexOf(" + v + ") >= 0"),
    NOT_LIKE("76", "不包含", (n, v) -> "(" + n + " + '').indexOf(" + v + ") < 0"),
    STARTS_WITH("77", "开始于", (n, v) -> "(" + n + " + '').indexOf(" + v + ") == 0"),
    /**
     * Compares the last N characters, N being the value's length: x and 'ab' give (x +
     * '').slice(-('ab').length) == 'ab'.
     */
    ENDS_WITH("78", "结束于", (n, v) -> "(" + n + " + '').slice(-(" + v + ").length) == " + v),
    /**
     * The value is ignored; == null catches null and undefined, and === '' catches the empty
     * string.
     */
    IS_NULL("79", "为空", (n, v) -> "(" + n + " == null || " + n + " === '')"),
    IS_NOT_NULL("80", "不为空", (n, v) -> "(" + n + " != null && " + n + " !== '')"),
    /**
     * A null renderer marks this and the following relative date types as unsupported.
     */
    THIS_WEEK("90", "本周", null),
    LAST_WEEK("91", "上周", null),
    NEXT_WEEK("92", "下周", null),
    THIS_MONTH("93", "本月", null),
    LAST_MONTH("94", "上月", null),
    NEXT_MONTH("95", "下月", null),
    LAST_THREE_MONTHS("96", "过去三个月", null),
    NEXT_THREE_MONTHS("97", "未来三个月", null),
    THIS_QUARTER("98", "本季度", null),
    LAST_QUARTER("99", "上季度", null),
    NEXT_QUARTER("100", "下季度", null);

    private final String id;
    private final String showName;
    private final BiFunction<String, String, String> js;

    CompareTypeEnum(String id, String showName, BiFunction<String, String, String> js) {
        this.id = id;
        this.showName = showName;
        this.js = js;
    }

    public String getId() {
        return id;
    }

    public String getShowName() {
        return showName;
    }

    /**
     * @param varName      变量名
     * @param quotedValues 已加引号的值，多个值以逗号分隔，如 'a','b'
     */
    public String getJs(String varName, String quotedValues) {
        // Unsupported types give "" rather than null.
        return js == null ? "" : js.apply(varName, quotedValues);
    }

    /**
     * Linear scan over all constants; an unknown or null id returns null.
     */
    public static CompareTypeEnum of(String id) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    public static boolean containById(String id) {
        return of(id) != null;
    }

    public static boolean isNotSupportType(String id) {
        CompareTypeEnum type = of(id);
        // An unknown id returns false here as well, so it is not reported as unsupported; use
        // containById to tell the cases apart.
        return type != null && type.js == null;
    }
}
