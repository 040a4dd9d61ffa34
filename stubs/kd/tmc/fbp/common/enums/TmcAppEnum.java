// Stand-in for the suite's shared module: the suite's apps.
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {

    AM("am");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
