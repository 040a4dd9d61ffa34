// Stand-in for the suite's shared module: the statuses of a close or change request.
package kd.tmc.fbp.common.enums;

public enum BankCloseStatusEnum {

    COMPLETED("E");

    private final String value;

    BankCloseStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
