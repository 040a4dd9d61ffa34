/*
 * Links inspection bills to the apply bills made from their entries. executePush creates and saves
 * one close or change apply for an entry and stores its id in that entry's applyid. Later,
 * putWriteBackInspectMap groups finished apply bills by source inspection bill, and
 * applyBillWriteBackInspect marks the matching entries done and finishes a bill once all its
 * entries are done. ServiceLoader extensions can take over a push, and checkExistApplyBill finds
 * an account's pending apply bill.
 */
package kd.tmc.am.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.enums.InspectOpinionEnum;
import kd.tmc.fbp.common.enums.BankCloseStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 账户巡检处理单：下推申请单、申请单回写、在途申请单检查
 */
public class InspectBillHelper {

    private static final String INSPECT_BILL = "am_inspectbill";

    /**
     * 巡检处理单下推的扩展，由部署方通过 ServiceLoader 提供
     */
    public interface InspectPushExtension {

        /**
         * @return 已处理这些分录时返回 true
         */
        boolean push(String operateKey, DynamicObject inspectBill, List<DynamicObject> rows);
    }

    /**
     * 按巡检意见为账户生成申请单并保存，成功时回写分录的申请单id
     *
     * @return 失败时为 {分录id: 失败原因}
     */
    public static Map<Object, String> executePush(Object inspectBillId, Object entryId, String opinion, long accountId) {
        // Holds at most one pair, keyed by the entry id passed in. An empty map means success.
        Map<Object, String> errorMap = new HashMap<>(1);
        // Only close and change map to an entity. Unhandle and unknown opinions give null here.
        String applyEntity = InspectOpinionEnum.getEntity(opinion);
        try {
            DynamicObject applyBill = BusinessDataServiceHelper.newDynamicObject(applyEntity);
            applyBill.set("billstatus", BillStatusEnum.SAVE.getValue());
            applyBill.set("accountbank", accountId);
            // The source type and id are the fields putWriteBackInspectMap reads later to find
            // this inspection bill again.
            applyBill.set("srcbilltype", INSPECT_BILL);
            applyBill.set("sourcebillid", inspectBillId);
            if (InspectOpinionEnum.CHANGE.getValue().equals(opinion)) {
                // A change apply also lists the account in a new entryentity2 row, while a close
                // apply gets only the header field.
                applyBill.getDynamicObjectCollection("entryentity2").addNew().set("e_accountbank", accountId);
            }
            // The code rule is looked up with the filled bill, after every field above is set.
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(applyEntity, applyBill, null);
            applyBill.set("billno", CodeRuleServiceHelper.getNumber(codeRule, applyBill));
            // Saving goes through the operation service, so the entity's save validators run and
            // can refuse the bill.
            OperationResult result = TmcOperateServiceHelper.execOperate("save", applyEntity, new DynamicObject[]{applyBill}, OperateOption.create());
            if (!result.isSuccess()) {
                // All error and validation messages are joined with CRLF into one reason for this
                // entry.
                errorMap.put(entryId, result.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\r\n")));
                return errorMap;
            }
            // The inspection bill is loaded only after a successful save, so a refused apply
            // leaves it untouched.
            DynamicObject inspectBill = TmcDataServiceHelper.loadSingle(inspectBillId, INSPECT_BILL);
            for (DynamicObject row : inspectBill.getDynamicObjectCollection("entry")) {
                // Ids are compared as strings, so an entry id given as text or as a number still
                // matches the row's key.
                if (String.valueOf(entryId).equals(String.valueOf(row.getPkValue()))) {
                    row.set("applyid", applyBill.getPkValue());
                }
            }
            // If the apply bill was saved but this write-back throws, the apply bill stays saved
            // while the entry still reports an error.
            SaveServiceHelper.update(new DynamicObject[]{inspectBill});
        } catch (Exception e) {
            // Any exception from creating, numbering, saving or writing back becomes this entry's
            // reason. A null message becomes the text null.
            errorMap.put(entryId, String.valueOf(e.getMessage()));
        }
        return errorMap;
    }

    /**
     * 执行扩展下推，有扩展处理了这些分录时返回 true
     */
    public static boolean executeExtPush(String operateKey, DynamicObject inspectBill, List<DynamicObject> rows) {
        // Extensions are loaded on each call and asked in ServiceLoader order. The first one that
        // returns true stops the loop, and if there are none, or all return false, the result is
        // false.
        for (InspectPushExtension extension : ServiceLoader.load(InspectPushExtension.class)) {
            if (extension.push(operateKey, inspectBill, rows)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 由巡检处理单下推的申请单，按巡检处理单id收集申请单id
     */
    public static void putWriteBackInspectMap(DynamicObject applyBill, Map<Long, Set<Long>> map) {
        long sourceBillId = applyBill.getLong("sourcebillid");
        // Only bills whose source type is the inspection bill and whose source id is not empty are
        // collected.
        if (INSPECT_BILL.equals(applyBill.getString("srcbilltype")) && EmptyUtil.isNoEmpty(sourceBillId)) {
            // Ids build up per inspection bill: apply bills 51 and 52 that both come from bill 41
            // give {41: {51, 52}}.
            map.computeIfAbsent(sourceBillId, id -> new HashSet<>(16)).add(applyBill.getLong("id"));
        }
    }

    /**
     * 申请单完成后回写巡检处理单：分录处理完成，全部完成时整单处理完成
     */
    public static void applyBillWriteBackInspect(Map<Long, Set<Long>> map) {
        // All source bills are loaded in one call from the map's keys.
        DynamicObject[] inspectBills = TmcDataServiceHelper.load(map.keySet().toArray(), EntityMetadataCache.getDataEntityType(INSPECT_BILL));
        for (DynamicObject inspectBill : inspectBills) {
            // The map is keyed by the ids just loaded, so a set exists for each bill returned.
            Set<Long> applyIds = map.get(inspectBill.getLong("id"));
            DynamicObjectCollection entrys = inspectBill.getDynamicObjectCollection("entry");
            // Entries whose applyid is in the set are marked finished, and the other entries keep
            // their flag.
            entrys.stream().filter(row -> applyIds.contains(row.getLong("applyid"))).forEach(row -> row.set("isfinish", true));
            // Entries finished in earlier calls count too. A bill with no entries also passes
            // allMatch and moves to D.
            if (entrys.stream().allMatch(row -> row.getBoolean("isfinish"))) {
                inspectBill.set("billstatus", "D");
            }
        }
        // Every loaded bill is saved, including those whose status did not change.
        SaveServiceHelper.update(inspectBills);
    }

    /**
     * 账户在途的申请单（非审核、非完成），不含当前单据本身
     *
     * @return 在途申请单的单据编号，没有时为 null
     */
    public static String checkExistApplyBill(String currEntity, Object currId, DynamicObject bankAcct, String applyEntity) {
        List<QFilter> filters = new ArrayList<>(4);
        // A null account gives a filter on a null id.
        filters.add(new QFilter("accountbank", "=", bankAcct == null ? null : bankAcct.getPkValue()));
        // Together with the next filter, this leaves out audited and completed bills, so every
        // other status counts as pending.
        filters.add(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        filters.add(new QFilter("billstatus", "!=", BankCloseStatusEnum.COMPLETED.getValue()));
        // The current bill is left out only when it is of the searched entity and already has an
        // id, so a pending bill being saved again does not find itself.
        if (applyEntity.equals(currEntity) && EmptyUtil.isNoEmpty(currId)) {
            filters.add(new QFilter("id", "!=", currId));
        }
        // Only the first match is read, so several pending bills still give one number.
        DynamicObject applyBill = QueryServiceHelper.queryOne(applyEntity, "billno", filters.toArray(new QFilter[0]));
        return applyBill == null ? null : applyBill.getString("billno");
    }
}
