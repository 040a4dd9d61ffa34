/*
 * Maps each stored date-range code of an inspection rule to the number of months it covers.
 * getLastMonth scans the constants and matches the code by exact string equality.
 */
package kd.tmc.am.common.enums;

/**
 * 巡检规则的业务日期范围
 */
public enum InspectDateRangeEnum {

    LAST_ONE_MONTH("1", 1),
    LAST_THREE_MONTH("3", 3),
    LAST_SIX_MONTH("6", 6),
    LAST_TWELVE_MONTH("12", 12),
    /**
     * The custom range counts zero months, so getLastMonth returns 0 for it instead of throwing.
     */
    CUSTOM("custom", 0);

    private final String value;
    private final int lastMonth;

    InspectDateRangeEnum(String value, int lastMonth) {
        this.value = value;
        this.lastMonth = lastMonth;
    }

    public String getValue() {
        return value;
    }

    /**
     * 日期范围包含的月数
     */
    public static int getLastMonth(String value) {
        for (InspectDateRangeEnum item : values()) {
            if (item.value.equals(value)) {
                return item.lastMonth;
            }
        }
        // A null or unknown code matches no constant and throws here.
        throw new IllegalArgumentException("unknown date range: " + value);
    }
}
