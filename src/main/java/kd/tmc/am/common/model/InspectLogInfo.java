/*
 * Carries one inspection run's state into InspectLogHelper: the log id to reload, the account and
 * bill counts written when the run finishes, and the id and number of the latest inspection bill,
 * which each detail-row call copies.
 */
package kd.tmc.am.common.model;

/**
 * 巡检执行日志信息
 */
public class InspectLogInfo {

    private Long inspectLogId;
    /**
     * Primitive counts start at zero, so a run that never sets them logs zeros.
     */
    private int accountCount;
    private int inspectBillCount;
    /**
     * Overwritten for each new inspection bill, so only the most recent one is held.
     */
    private Long inspectBillId;
    private String inspectBillNo;

    public Long getInspectLogId() {
        return inspectLogId;
    }

    public void setInspectLogId(Long inspectLogId) {
        this.inspectLogId = inspectLogId;
    }

    public int getAccountCount() {
        return accountCount;
    }

    public void setAccountCount(int accountCount) {
        this.accountCount = accountCount;
    }

    public int getInspectBillCount() {
        return inspectBillCount;
    }

    public void setInspectBillCount(int inspectBillCount) {
        this.inspectBillCount = inspectBillCount;
    }

    public Long getInspectBillId() {
        return inspectBillId;
    }

    public void setInspectBillId(Long inspectBillId) {
        this.inspectBillId = inspectBillId;
    }

    public String getInspectBillNo() {
        return inspectBillNo;
    }

    public void setInspectBillNo(String inspectBillNo) {
        this.inspectBillNo = inspectBillNo;
    }
}
