// Stand-in for the suite's shared module: bank account statuses.
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {

    NORMAL("normal"),
    CLOSED("closed");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
