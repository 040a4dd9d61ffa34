/*
 * Compares the current periods of the two organizations in a management transfer. Each period is
 * read from that organization's period record, and a prompt is built only when both periods exist
 * and differ.
 */
package kd.tmc.am.common.helper;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 银行账户管理权转让
 */
public class BankAcctManageHelp {

    /**
     * 比较转让组织与目标组织的当前期间
     *
     * @return 两个组织都有期间且不一致时的提示，否则为空字符串
     */
    public static String comparePeriod(DynamicObject originOrg, DynamicObject targetOrg, String accountNumber) {
        Object originPeriod = getCurrentPeriod(originOrg);
        Object targetPeriod = getCurrentPeriod(targetOrg);
        // If either organization has no period record, no prompt is raised. Objects.equals
        // compares the values, so they must also be of the same type to count as equal.
        if (originPeriod != null && targetPeriod != null && !Objects.equals(originPeriod, targetPeriod)) {
            return ResManager.loadKDString("银行账户“%s”的转让组织与目标管理权组织的当前期间不一致，请确认。", "BankAcctManageHelp_0", "tmc-am-common", accountNumber);
        }
        return "";
    }

    private static Object getCurrentPeriod(DynamicObject org) {
        // A null organization skips the query and reads as having no period.
        DynamicObject period = org == null ? null : QueryServiceHelper.queryOne("am_orgperiod", "currentperiod", new QFilter("org", "=", org.getPkValue()).toArray());
        return period == null ? null : period.get("currentperiod");
    }
}
