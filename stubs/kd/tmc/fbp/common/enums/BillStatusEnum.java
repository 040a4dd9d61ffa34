// Stand-in for the suite's shared module: bill statuses.
package kd.tmc.fbp.common.enums;

public enum BillStatusEnum {

    SAVE("A"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
