/*
 * Pairs each inspection-opinion code with the entity of the apply bill made for it. getEntity
 * finds the pair by exact code match.
 */
package kd.tmc.am.common.enums;

/**
 * 巡检意见
 */
public enum InspectOpinionEnum {

    /**
     * Unhandle has no downstream entity, so getEntity returns null for it, just as it does for an
     * unknown code.
     */
    UNHANDLE("unhandle", null),
    CLOSE("close", "am_acctclosebill"),
    CHANGE("change", "am_changeapply");

    private final String value;
    private final String entity;

    InspectOpinionEnum(String value, String entity) {
        this.value = value;
        this.entity = entity;
    }

    public String getValue() {
        return value;
    }

    /**
     * 巡检意见对应的下游申请单实体
     */
    public static String getEntity(String opinion) {
        for (InspectOpinionEnum item : values()) {
            if (item.value.equals(opinion)) {
                return item.entity;
            }
        }
        return null;
    }
}
