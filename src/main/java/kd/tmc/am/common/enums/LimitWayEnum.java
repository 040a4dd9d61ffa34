/*
 * Holds the stored code of the only limit way defined here, single.
 */
package kd.tmc.am.common.enums;

/**
 * 限定方式
 */
public enum LimitWayEnum {

    SINGLE("single");

    private final String value;

    LimitWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
