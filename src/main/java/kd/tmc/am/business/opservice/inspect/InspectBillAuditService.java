/*
 * Audits inspect bills by acting on each bill's entry rows, grouped by inspection opinion. Rows
 * marked unhandled are flagged as finished, and their next inspection dates are collected by
 * account for one write-back to am_accountbank after all bills. Close and change rows go first to
 * the extension push hook. If the hook does not handle them, the current user is set as auditor
 * and each row is pushed on its own through InspectBillHelper.executePush, with any failure stored
 * on the row. A bill whose rows are all unhandled gets status D.
 */
package kd.tmc.am.business.opservice.inspect;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.enums.InspectOpinionEnum;
import kd.tmc.am.common.helper.InspectBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InspectBillAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // process reads entry.account, entry.keepdate and entry.opinion, and it writes
        // entry.isfinish and entry.errorreason.
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        //稽核单子单据体
        sic.add("entry");
        //关联申请单id
        sic.add("entry.applyid");
        //稽核意见
        sic.add("entry.opinion");
        //下次稽核日期
        sic.add("entry.keepdate");
        //银行账户
        sic.add("entry.account");
        //下推失败原因
        sic.add("entry.errorreason");
        //处理完成
        sic.add("entry.isfinish");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        //回写账户的稽核日期
        Map<Object, Date> writeBackMap = new HashMap<>(16);
        //单据循环处理（单据校验已经通过）
        for (DynamicObject data : dataEntities) {
            //获取稽核单子单据体
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entry");
            //根据稽核意见分组
            Map<String, List<DynamicObject>> groupMap = entrys.stream().collect(Collectors.groupingBy(row -> row.getString("opinion")));
            //只有待处理，整单状态改为处理完成
            if (groupMap.size() == 1 && groupMap.containsKey(InspectOpinionEnum.UNHANDLE.getValue())) {
                data.set("billstatus", "D");
            }
            //循环处理不同稽核意见
            for (Map.Entry<String, List<DynamicObject>> inspects : groupMap.entrySet()) {
                //稽核意见
                String opinion = inspects.getKey();
                List<DynamicObject> entryList = inspects.getValue();
                //选择待处理
                if (InspectOpinionEnum.UNHANDLE.getValue().equals(opinion)) {
                    //设置下次稽核日期待回写（同一账户多行时取后一行）
                    Map<Object, Date> backMap = entryList.stream().filter(row -> EmptyUtil.isNoEmpty(row.getDate("keepdate")))
                            .collect(Collectors.toMap(row -> row.getDynamicObject("account").getPkValue(), row -> row.getDate("keepdate"), (former, latter) -> latter));
                    writeBackMap.putAll(backMap);
                    //下推处理完成字段
                    entryList.forEach(row -> row.set("isfinish", "1"));
                    //选择注销、变更
                } else if (InspectOpinionEnum.CLOSE.getValue().equals(opinion) || InspectOpinionEnum.CHANGE.getValue().equals(opinion)) {
                    //执行扩展下推
                    boolean executeExtPush = InspectBillHelper.executeExtPush("audit", data, entryList);
                    // When the hook reports that it handled the rows, both the auditor assignment
                    // and the standard push are skipped for this opinion group.
                    if (executeExtPush)
                        continue;
                    //设置审核人
                    data.set("auditor", RequestContext.get().getCurrUserId());
                    //下推申请单
                    doPushAndSaveDestBill(data.getPkValue(), opinion, entryList);
                }
            }
        }
        //回写账户下次稽核日期
        if (!writeBackMap.isEmpty()) {
            QFilter qFilter = new QFilter("id", "in", writeBackMap.keySet());
            // Only id and inspectdate are loaded, and inspectdate is the only field changed before
            // the update. One load and one update cover all bills together.
            DynamicObject[] accountBills = BusinessDataServiceHelper.load("am_accountbank", "id,inspectdate", qFilter.toArray());
            if (EmptyUtil.isNoEmpty(accountBills)) {
                for (DynamicObject accountBill : accountBills) {
                    accountBill.set("inspectdate", writeBackMap.get(accountBill.get("id")));
                }
                SaveServiceHelper.update(accountBills);
            }
        }
    }

    /**
     * 批量推单
     */
    private void doPushAndSaveDestBill(Object pkId, String opinion, List<DynamicObject> entryList) {
        // Rows are pushed one by one, so one row's failure does not stop the rest. A row that
        // pushes successfully keeps any errorreason it already had.
        entryList.forEach(row -> {
            //稽核单分录id
            Object entryId = row.get("id");
            long accountId = row.getDynamicObject("account").getLong("id");
            //下推单据
            Map<Object, String> errorMap = InspectBillHelper.executePush(pkId, entryId, opinion, accountId);
            if (!errorMap.isEmpty() && errorMap.containsKey(entryId)) {
                //下推或保存失败，回写错误原因（长度最大255）
                String errorMsg = errorMap.get(entryId).replaceAll("\r\n", "");
                // CRLF pairs are removed first, while lone line feeds stay. A message longer than
                // 255 characters is cut to its first 250 plus three dots, so a 300-character
                // message becomes 253.
                row.set("errorreason", errorMsg.length() > 255 ? errorMsg.substring(0, 250) + "..." : errorMsg);
            }
        });
    }
}
