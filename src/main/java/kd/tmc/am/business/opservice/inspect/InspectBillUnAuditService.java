/*
 * Reverses an inspect bill audit. Unhandled rows are reset to unfinished and their accounts are
 * collected. Close and change rows go to the extension hook; otherwise their error reasons are
 * cleared and their linked apply ids are gathered. After all bills, the collected accounts get a
 * new inspectdate from DateUtils.getLastDay and are updated together. The gathered close and
 * change bills are then deleted through the delete operation on am_acctclosebill and
 * am_changeapply, with delete validation skipped.
 */
package kd.tmc.am.business.opservice.inspect;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.am.common.enums.InspectOpinionEnum;
import kd.tmc.am.common.helper.InspectBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InspectBillUnAuditService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(InspectBillUnAuditService.class);

    @Override
    public List<String> getSelector() {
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
        Set<Object> accountIds = new HashSet<>(16);
        //删除注销单、变更单的主键id
        Set<Object> deleteClosedIds = new HashSet<>(16);
        Set<Object> deleteChangeIds = new HashSet<>(16);
        //单据循环处理（单据校验已经通过）
        for (DynamicObject data : dataEntities) {
            //获取稽核单子单据体
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entry");
            //根据稽核意见分组
            Map<String, List<DynamicObject>> groupMap = entrys.stream().collect(Collectors.groupingBy(row -> row.getString("opinion")));
            //循环处理不同稽核意见
            for (Map.Entry<String, List<DynamicObject>> inspects : groupMap.entrySet()) {
                //稽核意见
                String opinion = inspects.getKey();
                List<DynamicObject> entryList = inspects.getValue();
                //选择待处理
                if (InspectOpinionEnum.UNHANDLE.getValue().equals(opinion)) {
                    // Every unhandled row counts here, including rows with no keep date, unlike
                    // audit, which used only rows that had one.
                    accountIds.addAll(entryList.stream().map(row -> row.getDynamicObject("account").getPkValue()).collect(Collectors.toSet()));
                    //重置处理完成字段
                    entryList.forEach(row -> row.set("isfinish", "0"));
                    //选择注销、变更
                } else if (InspectOpinionEnum.CLOSE.getValue().equals(opinion) || InspectOpinionEnum.CHANGE.getValue().equals(opinion)) {
                    //执行扩展下推
                    boolean executeExtPush = InspectBillHelper.executeExtPush("unaudit", data, entryList);
                    // When the hook handled a group, that group keeps its error reasons and its
                    // apply bills are not deleted.
                    if (executeExtPush)
                        continue;
                    //清空错误原因
                    entryList.forEach(row -> row.set("errorreason", null));
                    // Rows with an empty applyid are skipped, so no delete is attempted for them.
                    Set<Object> applyIdSet = entryList.stream().filter(row -> EmptyUtil.isNoEmpty(row.get("applyid")))
                            .map(row -> row.get("applyid")).collect(Collectors.toSet());
                    // The opinion decides which bill type the ids belong to: close ids go to
                    // am_acctclosebill, and change ids go to am_changeapply.
                    if (InspectOpinionEnum.CLOSE.getValue().equals(opinion)) {
                        deleteClosedIds.addAll(applyIdSet);
                    } else {
                        deleteChangeIds.addAll(applyIdSet);
                    }
                }
            }
        }
        //回写账户下次稽核日期
        if(!accountIds.isEmpty()){
            QFilter qFilter = new QFilter("id", "in", accountIds);
            DynamicObject[] accountBills = BusinessDataServiceHelper.load("am_accountbank", "id,inspectdate", qFilter.toArray());
            if (EmptyUtil.isNoEmpty(accountBills)) {
                for (DynamicObject accountBill : accountBills) {
                    // Every collected account gets the same date, computed from the current time.
                    // The entries' own keep dates are not used.
                    accountBill.set("inspectdate", DateUtils.getLastDay(new Date(), 1));
                }
                SaveServiceHelper.update(accountBills);
            }
        }
        //反审核删除注销/变更单
        OperateOption option = OperateOption.create();
        // One option object serves both deletes, so both operations receive JUMP_DELETE_VALIDATE
        // set to true.
        option.setVariableValue("JUMP_DELETE_VALIDATE", "true");
        if (!deleteClosedIds.isEmpty()) {
            // The delete runs once for all bills and is skipped when the set is empty, so no
            // operation is started without ids.
            TmcOperateServiceHelper.execOperate("delete", "am_acctclosebill", deleteClosedIds.toArray(new Object[0]), option);
        }
        if (!deleteChangeIds.isEmpty()) {
            TmcOperateServiceHelper.execOperate("delete", "am_changeapply", deleteChangeIds.toArray(new Object[0]), option);
        }
    }

}
