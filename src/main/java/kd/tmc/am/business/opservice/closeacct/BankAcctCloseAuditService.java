/*
 * Finishes an approved close request for bank accounts. For each request it reloads the referenced
 * am_accountbank record, copies the close date and reason onto it, and runs the closeacct
 * operation on it with validation switched off. InspectBillHelper gathers the requests whose
 * operation succeeds into one map, and that map is written back to inspect bills in a single call
 * after the loop. It then asks the cdm service to delete the links for the accounts it closed and
 * deletes their am_proxyinquiryaccount rows. All of this work happens in afterProcess.
 */
package kd.tmc.am.business.opservice.closeacct;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.am.common.helper.InspectBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

public class BankAcctCloseAuditService extends AbstractTmcBizOppService {

    public BankAcctCloseAuditService() {
    }

    @Override
    public List<String> getSelector() {
        // afterProcess reads accountbank, closedate and closereason from each request, so these
        // fields must stay in the selection.
        List<String> selector = super.getSelector();
        selector.add("accountbank");
        selector.add("closereason");
        selector.add("closedate");
        selector.add("srcbilltype");//源单类型
        selector.add("sourcebillid");//源单ID
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // 关闭银行账户
        Map<Long, Set<Long>> writeBackInspect = new HashMap<>(16);
        List<Object> closedAcctIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            DynamicObject bankAcct = data.getDynamicObject("accountbank");
            // Reloads the full am_accountbank record by its key, so the operation runs on a loaded
            // account rather than on the reference held by the request.
            bankAcct = TmcDataServiceHelper.loadSingle(bankAcct.getPkValue(), "am_accountbank");
            Date closeDate = data.getDate("closedate");
            String closeReason = data.getString("closereason");
            // The status is set to the NORMAL value here, before the closeacct operation runs on
            // this record.
            bankAcct.set("acctstatus", BankAcctStatusEnum.NORMAL.getValue());
            bankAcct.set("closedate", closeDate);
            bankAcct.set("closereason", closeReason);
            OperateOption option = OperateOption.create();
            option.setVariableValue("isneedvalidate","false");
            // Each account runs through its own operation call, so one failure does not stop the
            // others. Only successful requests reach the write-back map and the clean-up below.
            OperationResult result = TmcOperateServiceHelper.execOperate("closeacct", "am_accountbank", new DynamicObject[]{bankAcct}, option);
            if (result.isSuccess()) {
                InspectBillHelper.putWriteBackInspectMap(data,writeBackInspect);
                closedAcctIds.add(bankAcct.getPkValue());
            }
        }
        // 回写稽核单
        if(!writeBackInspect.isEmpty()){
            InspectBillHelper.applyBillWriteBackInspect(writeBackInspect);
        }
        // This covers only the requests whose closeacct operation succeeded.
        Object[] pkValues = closedAcctIds.toArray();
        DynamicObject[] bankAccts = TmcDataServiceHelper.load(pkValues, EntityMetadataCache.getDataEntityType("am_accountbank"));
        // 电票账户关闭时删除账户组织关系
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "EleTicDirConSetSyncService", "eleTicDirConSetSync",
                new Object[]{bankAccts, "delete"});
        DeleteServiceHelper.delete("am_proxyinquiryaccount", new QFilter[]{new QFilter("bankacct", "in", pkValues)});
    }

}
