// Stand-in for the suite's shared module: bank interface functions.
package kd.tmc.fbp.common.enums;

public enum BankFuncEnum {

    PROXYINQUIRY("proxyinquiry");

    private final String value;

    BankFuncEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
