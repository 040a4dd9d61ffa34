/*
 * Records one execution of an inspection scheme. startInspectLog saves a running log and returns
 * its id, and the caller then stores an InspectLogInfo for the current thread with setInspectLog.
 * createInspectBillDetailLog, finishInspectLog and errorInspectLog read that info, reload the log
 * by its id, then add a row or close the log as finished or failed and save it. removeInspectLog
 * clears the thread's info afterwards.
 */
package kd.tmc.am.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.model.InspectLogInfo;

/**
 * 巡检方案执行日志：每次执行一条日志，分录记录生成的巡检处理单
 */
public class InspectLogHelper {

    private static final String INSPECT_LOG = "am_inspectlog";
    /**
     * One shared instance. Per-run data lives only in the thread-local below, so runs on different
     * threads keep separate info.
     */
    private static final InspectLogHelper INSTANCE = new InspectLogHelper();

    private final ThreadLocal<InspectLogInfo> inspectLog = new ThreadLocal<>();

    public static InspectLogHelper getInstance() {
        return INSTANCE;
    }

    public void setInspectLog(InspectLogInfo logInfo) {
        inspectLog.set(logInfo);
    }

    public void removeInspectLog() {
        inspectLog.remove();
    }

    /**
     * 开始执行，返回日志id
     */
    public Long startInspectLog(Long schemeId, String executeType) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(INSPECT_LOG);
        log.set("inspectscheme", schemeId);
        log.set("executetype", executeType);
        log.set("status", "running");
        log.set("starttime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log.getLong("id");
    }

    public void createInspectBillDetailLog() {
        // Without an earlier setInspectLog on this thread, logInfo is null and this call fails.
        InspectLogInfo logInfo = inspectLog.get();
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logInfo.getInspectLogId(), INSPECT_LOG);
        // Each call adds one row for the bill id and number currently in logInfo, so the caller
        // updates them before each call.
        DynamicObject row = log.getDynamicObjectCollection("entry").addNew();
        row.set("inspectbill", logInfo.getInspectBillId());
        row.set("billno", logInfo.getInspectBillNo());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    public void finishInspectLog() {
        InspectLogInfo logInfo = inspectLog.get();
        DynamicObject log = endLog(logInfo, "finished");
        // The counts are taken from logInfo as the caller last set them.
        log.set("accountcount", logInfo.getAccountCount());
        log.set("billcount", logInfo.getInspectBillCount());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    public void errorInspectLog(String traceId, String message) {
        // Shares endLog with finishInspectLog, so a failed run also gets an end time, but its
        // counts are not written.
        DynamicObject log = endLog(inspectLog.get(), "failed");
        log.set("traceid", traceId);
        log.set("errormsg", message);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }

    private DynamicObject endLog(InspectLogInfo logInfo, String status) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logInfo.getInspectLogId(), INSPECT_LOG);
        log.set("status", status);
        log.set("endtime", new Date());
        return log;
    }
}
