/*
 * Supplies localized bank-account prompts from the tmc-am-common bundle. The two pending-bill
 * prompts put the account number into their one placeholder.
 */
package kd.tmc.am.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 银行账户提示信息
 */
public class BankAcctBizResource {

    /**
     * Takes no account number, so the prompt does not say which account clashes.
     */
    public String getExistBasicAccount() {
        return ResManager.loadKDString("该组织已存在一个“基本存款账户”，请确认。", "BankAcctBizResource_0", "tmc-am-common");
    }

    public String getExistAcctCloseBill(String accountNumber) {
        return ResManager.loadKDString("银行账户“%s”存在在途的销户申请单，请确认。", "BankAcctBizResource_1", "tmc-am-common", accountNumber);
    }

    public String getExistChangeApplyBill(String accountNumber) {
        return ResManager.loadKDString("银行账户“%s”存在在途的变更申请单，请确认。", "BankAcctBizResource_2", "tmc-am-common", accountNumber);
    }
}
