/*
 * Answers existence checks on bank accounts and management-transfer bills by building a filter and
 * asking the query service whether any row matches, without loading records.
 */
package kd.tmc.am.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.AcctStyleEnum;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 银行账户查询
 */
public class BankAcctHelper {

    /**
     * 公司是否已有另一个未销户的基本存款账户
     */
    public static boolean isExistBasicAccount(long companyId, long accountId) {
        QFilter filter = new QFilter("company", "=", companyId);
        filter.and("acctstyle", "=", AcctStyleEnum.BASIC.getValue());
        filter.and("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
        // Leaving out the account itself lets an account that is already basic be checked again
        // without matching itself.
        filter.and("id", "!=", accountId);
        return QueryServiceHelper.exists("am_accountbank", filter.toArray());
    }

    /**
     * 账户是否存在未审核的管理权转让单
     */
    public static boolean existUnAuditAccountManageTransfer(Object accountId) {
        QFilter filter = new QFilter("accountbank", "=", accountId);
        // Every status except audited counts, so saved and submitted transfers both report true.
        filter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        return QueryServiceHelper.exists("am_managetransfer", filter.toArray());
    }
}
