// Stand-in for the suite's shared module: app parameters.
package kd.tmc.fbp.common.enums;

public enum TmcParamEnum {

    AM003("am003");

    private final String value;

    TmcParamEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
