/*
 * Holds the stored codes for the two limit targets, personal and corporate, which are read through
 * getValue.
 */
package kd.tmc.am.common.enums;

/**
 * 限定对象：对私、对公
 */
public enum LimitBusinessObjectEnum {

    PERSONAL("personal"),
    CORPORATE("corporate");

    private final String value;

    LimitBusinessObjectEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
