/*
 * Checks two ways of closing accounts: the closeacct operation, with its reason and date passed as
 * option variables, and the audit of a close apply pushed from an inspection bill, which is
 * expected to close the account and finish both the inspection entry and the inspection bill.
 */
package kd.tmc.am.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.am.AmTestBase;
import kd.tmc.fbp.common.util.DateUtils;

public class CloseAcctTest extends AmTestBase {

    @Test
    public void closeAccountsWithTheVariables() {
        // issetbankinterface is given as the string 1 and read back as a boolean.
        account(11, "issetbankinterface", "1");
        // Account 12 points at internal account 99, which is stored on the next line.
        account(12, "issetbankinterface", "1", "inneracct", 99L);
        put("ifm_inneracct", 99);
        // Account 13 is left out of the operation and serves as a control.
        account(13);
        put("am_proxyinquiryaccount", 61, "bankacct", 11L);
        put("am_proxyinquiryaccount", 62, "bankacct", 13L);

        // The date variable carries its time as text, and the loop below compares it parsed with
        // the same pattern.
        assertTrue(run("closeacct", "am_accountbank", option("closereason", "久悬", "closedate", "2026-12-01 10:00:00"), 11L, 12L).isSuccess());

        for (long id : new long[]{11, 12}) {
            DynamicObject account = load("am_accountbank", id);
            assertEquals("closed", account.getString("acctstatus"));
            assertEquals("久悬", account.getString("closereason"));
            assertEquals(DateUtils.stringToDate("2026-12-01 10:00:00", "yyyy-MM-dd HH:mm:ss"), account.getDate("closedate"));
        }
        // 有接口、无内部账户的账户同步银行并清除接口标识
        assertFalse(load("am_accountbank", 11).getBoolean("issetbankinterface"));
        assertTrue(load("am_accountbank", 12).getBoolean("issetbankinterface"));
        // Only the proxy record of a closed account is removed, so 13's record stays.
        assertNull(load("am_proxyinquiryaccount", 61));
        assertNotNull(load("am_proxyinquiryaccount", 62));
        assertEquals("normal", load("am_accountbank", 13).getString("acctstatus"));
    }

    @Test
    public void auditedCloseRequestClosesTheAccountAndFinishesItsInspectRow() {
        account(11);
        // Entry 411 already points at close bill 51 through applyid, as executePush leaves it, and
        // it is the bill's only entry.
        put("am_inspectbill", 41, "billstatus", "C", "entry", rows(new Object[]{"id", 411L, "account", 11L, "opinion", "close", "applyid", 51L}));
        // srcbilltype and sourcebillid link the close bill back to bill 41, and these are the
        // fields putWriteBackInspectMap reads.
        put("am_acctclosebill", 51, "billno", "CB-1", "billstatus", "B", "accountbank", 11L, "closereason", "撤销",
                "closedate", "2026-11-30", "srcbilltype", "am_inspectbill", "sourcebillid", 41L);

        assertTrue(run("audit", "am_acctclosebill", 51L).isSuccess());

        DynamicObject account = load("am_accountbank", 11);
        assertEquals("closed", account.getString("acctstatus"));
        assertEquals("撤销", account.getString("closereason"));
        assertEquals(DateUtils.stringToDate("2026-11-30", "yyyy-MM-dd"), account.getDate("closedate"));
        // The audited close bill ends in status C.
        assertEquals("C", load("am_acctclosebill", 51).getString("billstatus"));
        DynamicObject inspectBill = load("am_inspectbill", 41);
        // With its only entry finished, the inspection bill moves to D, as
        // applyBillWriteBackInspect does once all entries are finished.
        assertTrue(inspectBill.getDynamicObjectCollection("entry").get(0).getBoolean("isfinish"));
        assertEquals("D", inspectBill.getString("billstatus"));
    }
}
