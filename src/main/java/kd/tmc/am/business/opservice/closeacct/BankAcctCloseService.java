/*
 * Closes bank accounts directly. process marks each selected account as closed and may take the
 * close reason and date from the operation variables. For accounts with no inner account and with
 * the bank interface flag set, it clears the flag and calls BankServiceHelper.syncAccount. All
 * accounts are saved in one call after the loop. afterProcess then reloads the accounts, asks the
 * cdm service to delete their links, and deletes their am_proxyinquiryaccount rows.
 */
package kd.tmc.am.business.opservice.closeacct;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.service.servicehlper.BankServiceHelper;

public class BankAcctCloseService extends AbstractTmcBizOppService {

    public BankAcctCloseService() {
    }

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("accountbank");
        selector.add("acctstatus");
        selector.add("closereason");
        selector.add("closedate");
        selector.add("issetbankinterface");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bankAcct : dataEntities) {
            // The variables belong to the operation, so they are the same for every account in the
            // batch. A missing or empty value leaves that account's own reason or date unchanged.
            Map<String, String> param = getOperationVariable();
            if(!EmptyUtil.isEmpty(param)) {
                String reason = param.get("closereason");
                String closeDate = param.get("closedate");
                if (!EmptyUtil.isEmpty(reason)) {
                    bankAcct.set("closereason", reason);
                }
                if (!EmptyUtil.isEmpty(closeDate)) {
                    // The date string must use the yyyy-MM-dd HH:mm:ss form, with the time
                    // included, or it will not match this pattern.
                    bankAcct.set("closedate", DateUtils.stringToDate(closeDate, "yyyy-MM-dd HH:mm:ss"));
                }
            }
            bankAcct.set("acctstatus", BankAcctStatusEnum.CLOSED.getValue());
            boolean isSetBankInterface = bankAcct.getBoolean("issetbankinterface");
            // inneracct is read from the bd_accountbanks record loaded by the same key, not from
            // the selected fields.
            DynamicObject info = TmcDataServiceHelper.loadSingle(bankAcct.getPkValue(), "bd_accountbanks");
            if(info.getDynamicObject("inneracct")==null && isSetBankInterface){
                // The flag is cleared on the in-memory account and saved with the batch below. The
                // sync call receives the separately loaded record.
                bankAcct.set("issetbankinterface", "0");
                BankServiceHelper.syncAccount(info,true);
            }
        }
        // One save covers the whole batch, so the status, reason, date and flag changes are stored
        // together after the loop.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        Object[] pkValues = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        DynamicObject[] bankAccts = TmcDataServiceHelper.load(pkValues, EntityMetadataCache.getDataEntityType("am_accountbank"));
        // 电票账户关闭时删除账户组织关系
        DispatchServiceHelper.invokeBizService("tmc", "cdm", "EleTicDirConSetSyncService", "eleTicDirConSetSync",
                new Object[]{bankAccts, "delete"});

        // 删除代理询证账户
        List<Object> bankAcctIds = Arrays.stream(bankAccts).map(item -> item.getPkValue()).collect(Collectors.toList());
        // The delete filter uses the keys of the reloaded accounts and removes every proxy inquiry
        // row that points at any of them.
        DeleteServiceHelper.delete("am_proxyinquiryaccount", new QFilter[]{new QFilter("bankacct", "in", bankAcctIds)});
    }

}
