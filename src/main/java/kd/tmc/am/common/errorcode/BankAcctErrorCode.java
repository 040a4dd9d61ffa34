/*
 * Builds the error codes for refused batch operations on bank accounts. Each call loads its text
 * anew from the tmc-am-common bundle and pairs it with a fixed code string.
 */
package kd.tmc.am.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 银行账户错误码
 */
public class BankAcctErrorCode {

    public ErrorCode NOT_SUPPORT_BATCH() {
        return new ErrorCode("NOT_SUPPORT_BATCH", ResManager.loadKDString("选择了多个归属组织的银行账户，不支持批量变更。", "BankAcctErrorCode_0", "tmc-am-common"));
    }

    /**
     * The account number fills the first placeholder and the organization name the second, giving
     * text that starts with the account number and then names the organization.
     */
    public ErrorCode BATCH_COMPANY_NO_PARAM(String accountNumber, String companyName) {
        return new ErrorCode("BATCH_COMPANY_NO_PARAM", ResManager.loadKDString("%1$s：归属组织“%2$s”未启用变更申请流程，不支持批量变更。", "BankAcctErrorCode_1", "tmc-am-common", accountNumber, companyName));
    }

    public ErrorCode BATCH_OP_ERROR() {
        return new ErrorCode("BATCH_OP_ERROR", ResManager.loadKDString("只支持单条数据操作，请选择一条数据。", "BankAcctErrorCode_2", "tmc-am-common"));
    }
}
