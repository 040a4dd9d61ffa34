/*
 * Blocks un-audit of inspection bills unless the bill status is "C" and every downstream close
 * bill or change application linked from the entries is still in the save state. The first pass
 * gathers apply ids from all entities into two sets, split by entry opinion. That way the
 * downstream status is queried once per bill type rather than once per entity. getDestBillStatus
 * returns the ids that are not in the save state, and the second pass flags any entity whose
 * entries point at one of them. Every failure uses the same message, which states both conditions.
 */
package kd.tmc.am.business.validate.inspect;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.enums.InspectOpinionEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 反审核校验
 */
public class InspectBillUnAuditValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Loads the status and each entry's opinion and apply id, which both passes read.
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        sic.add("entry");
        sic.add("entry.opinion");
        sic.add("entry.applyid");
        return sic;
    }

    /**1.巡检状态为“账户处理中”
     * 2.所有下游的变更申请、销户申请单的单据状态为“暂存”
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        String message = ResManager.loadKDString("仅允许反审核同时满足以下条件的巡检处理单：1、巡检状态为“账户处理中”；2、所有下游的变更申请、销户申请单的单据状态为“暂存”。", "AM-E-442408", "tmc-am-business");
        Set<Object> closedIds = new HashSet<>(16);
        Set<Object> changeIds = new HashSet<>(16);
        Arrays.stream(dataEntity).forEach(s -> {
            // Drops entries whose opinion is UNHANDLE and groups the rest by opinion value. For
            // example, two CLOSE entries and one CHANGE entry give two groups.
            Map<String, List<DynamicObject>> groupMap = s.getDataEntity().getDynamicObjectCollection("entry").stream().filter(a -> !InspectOpinionEnum.UNHANDLE.getValue().equals(a.getString("opinion"))).collect(Collectors.groupingBy(a -> a.getString("opinion")));
            for (Map.Entry<String, List<DynamicObject>> inspects : groupMap.entrySet()) {
                String opinion = inspects.getKey();
                List<DynamicObject> entryList = inspects.getValue();
                // Only non-empty apply ids are kept, and the set removes duplicates.
                Set<Object> applyIdSet = entryList.stream().filter(a -> EmptyUtil.isNoEmpty(a.get("applyid"))).map(a -> a.get("applyid")).collect(Collectors.toSet());
                if (InspectOpinionEnum.CLOSE.getValue().equals(opinion)) {
                    closedIds.addAll(applyIdSet);
                } else {
                    // Any opinion other than CLOSE, not only CHANGE, feeds the change set.
                    changeIds.addAll(applyIdSet);
                }
            }
        });
        // Each call queries once for all entities, so the loop below only does set lookups.
        Set<Long> closeSaveSet = getDestBillStatus(closedIds, InspectOpinionEnum.CLOSE.getValue());
        Set<Long> changeSaveSet = getDestBillStatus(changeIds, InspectOpinionEnum.CHANGE.getValue());

        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject info = data.getDataEntity();
            String billStatus = info.getString("billstatus");
            // The status check and the entry checks are independent, so one entity can receive the
            // message more than once.
            if (!"C".equals(billStatus)) {
                this.addMessage(data, message);
            }
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entrys) {
                String opinion = entry.getString("opinion");
                long applyId = entry.getLong("applyid");
                // An entry blocks only when its opinion matches and its apply id is among the
                // non-save ids for that bill type. An empty result set skips the lookup
                // altogether.
                if (InspectOpinionEnum.CLOSE.getValue().equals(opinion) && !closeSaveSet.isEmpty()) {
                    if (EmptyUtil.isNoEmpty(applyId) && closeSaveSet.contains(applyId)) {
                        this.addMessage(data, message);
                        continue;
                    }
                }
                if (InspectOpinionEnum.CHANGE.getValue().equals(opinion) && !changeSaveSet.isEmpty()) {
                    if (EmptyUtil.isNoEmpty(applyId) && changeSaveSet.contains(applyId)) {
                        this.addMessage(data, message);
                    }
                }
            }
        }
    }

    //获取非暂存的目标单据id
    private Set<Long> getDestBillStatus(Set<Object> destIds, String opinion) {
        // Matches the given ids and keeps only rows whose billstatus differs from the save value.
        // The entity to query comes from InspectOpinionEnum.getEntity for the opinion.
        QFilter filter = new QFilter("id", "in", destIds);
        filter.and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        Set<Long> returnSet = new HashSet<>(16);
        try (DataSet rows = QueryServiceHelper.queryDataSet("checkDestBillStatus", InspectOpinionEnum.getEntity(opinion), "id", filter.toArray(), null)) {
            for (Row row : rows) {
                // Ids are stored as Long so the primitive applyid, autoboxed by contains, matches
                // them.
                returnSet.add(row.getLong("id"));
            }
        }
        return returnSet;
    }
}
