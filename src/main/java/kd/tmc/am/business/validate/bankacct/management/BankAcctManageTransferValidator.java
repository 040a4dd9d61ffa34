/*
 * Checks a bank account before a management-rights transfer is started from it. Only one account
 * is allowed per call; otherwise an AmException is thrown before any check runs. The account then
 * collects every failing rule rather than stopping at the first one. The rules cover its status,
 * pending transfer, close or change bills, its control strategy, its financial organization type,
 * and whether the operating organization from the option variable createorg matches the account's
 * creating organization.
 */
package kd.tmc.am.business.validate.bankacct.management;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.common.errorcode.BankAcctErrorCode;
import kd.tmc.am.common.exception.AmException;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.am.common.resource.BankAcctBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 管理权转让的单据的校验器
 */
public class BankAcctManageTransferValidator extends AbstractTmcBizOppValidator {

    /**
     * Lists the account fields that validate reads, including bank and finorgtype.
     */
    @Override
    public List<String> getSelector() {
        super.getSelector();

        List<String> sic= new ArrayList<>();
        //账户状态
        sic.add("acctstatus");

        //公司
        sic.add("company");

        //账号
        sic.add("bankaccountnumber");

        //控制策略
        sic.add("ctrlstrategy");

        //创建组织
        sic.add("createorg");

        sic.add("bank");

        sic.add("finorgtype");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // 只支持单条数据操作，有多条数据时抛出异常
        if(null != dataEntity  && dataEntity.length > 1 ){
            throw new AmException(new BankAcctErrorCode().BATCH_OP_ERROR());
        }

        for (ExtendedDataEntity data : dataEntities){
            DynamicObject bankAcct = data.getDataEntity();
            // 账户状态为正常, 不满足做出异常提醒, 只有正常状态的银行账户才允许“管理权转让”。
            String acctStatus = bankAcct.getString("acctstatus");
            // Any status other than normal, closed or frozen alike, produces the error.
            if (!StringUtils.equals(acctStatus, BankAcctStatusEnum.NORMAL.getValue())) {
                addErrorMessage(data, ResManager.loadKDString("只有正常状态的银行账户才允许“管理权转让”。","BankAcctManageTransferValidator_01", "tmc-am-business", new Object[0]));
            }

            //若银行账户存在未提交或者在途的管理权转让单据
            if(BankAcctHelper.existUnAuditAccountManageTransfer(bankAcct.getPkValue())){
                addErrorMessage(data, ResManager.loadKDString("银行账户存在在途的管理权转让单，请确认。","BankAcctManageTransferValidator_03","tmc-am-business", new Object[0]));
            }

            // 银行账户的控制策略为“私有”时，不允许”管理权转让”
            String ctrlStrategy = bankAcct.getString("ctrlstrategy");
            // Compares against the literal code "7", and the account number is substituted into
            // the %s of the message.
            if (StringUtils.equals(ctrlStrategy, "7")) {
                addErrorMessage(data, ResManager.loadKDString("银行账户“%s”的控制策略为“私有”，不允许“管理权转让”。", "BankAcctManageTransferValidator_04", "tmc-am-business", new Object[]{bankAcct.getString("bankaccountnumber")}));
            }
            //银行账户的变更业务，只有创建组织才能进行操作（修改、管理权转让），不是创建组织，不允许操作这些动作
            // 创建组织
            DynamicObject acctCreateOrg = bankAcct.getDynamicObject("createorg");

            // 当前操作数据的组织id
            String createOrg = this.getOption().getVariableValue("createorg");
            // Skipped when the option carries no createorg value. Otherwise the value must parse
            // as a long and equal the creating organization's id; for example, "100" against a
            // created-by id of 200 fails.
            if (!StringUtils.isEmpty(createOrg) && Long.parseLong(createOrg) != acctCreateOrg.getLong("id")) {
                addErrorMessage(data, ResManager.loadKDString("只有创建组织才能进行“管理权转让”。", "BankAcctManageTransferValidator_02", "tmc-am-business", new Object[0]));
            }

            if (FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(bankAcct.getString("finorgtype"))) {
                addErrorMessage(data, ResManager.loadKDString("结算中心账户不允许操作“管理权转让”。", "BankAcctManageTransferValidator_05", "tmc-am-business", new Object[0]));
            }
            
            //存在未提交或者在途的销户单或者变更申请单时，不允许下一步操作
            QFilter acctCloseFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()); //未审核的银行账户销户单
            acctCloseFilter.and(new QFilter("accountbank", "=", bankAcct.getPkValue()));//银行账户相同
            boolean isExistAcctCloseBill = TmcDataServiceHelper.exists("am_acctclosebill", new QFilter[]{acctCloseFilter});
            if (isExistAcctCloseBill) {
                addErrorMessage(data, new BankAcctBizResource().getExistAcctCloseBill(bankAcct.getString("bankaccountnumber")));
            }

            QFilter acctChangeApplyFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()); //未审核的银行账户变更申请单
            // Change applications reference accounts through the entryentity2 entries, so a single
            // matching entry row on any unaudited application blocks the transfer.
            acctChangeApplyFilter.and(new QFilter("entryentity2.e_accountbank", "=", bankAcct.getPkValue()));
            boolean isExistChangeApplyBill = TmcDataServiceHelper.exists("am_changeapply", new QFilter[]{acctChangeApplyFilter});
            if (isExistChangeApplyBill) {
                addErrorMessage(data, new BankAcctBizResource().getExistChangeApplyBill(bankAcct.getString("bankaccountnumber")));
            }
        }
    }
}
