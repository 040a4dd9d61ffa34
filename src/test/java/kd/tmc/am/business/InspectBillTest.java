/*
 * Tests the account-inspection flow end to end: auditing an inspect bill, pushing close and change
 * requests by hand, unauditing, writing completed requests back, blocking a second in-flight
 * request per account, and refusing to delete pushed requests. Each test seeds records with the
 * base class helpers, runs one operation through `run` or `runNew`, then reloads the stored
 * records to assert on them. The pushed requests link back to the inspect bill through
 * `srcbilltype`, `sourcebillid` and the row's `applyid`. Later steps read those links to decide
 * whether a row is finished and whether it may be deleted or unaudited.
 */
package kd.tmc.am.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.am.AmTestBase;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class InspectBillTest extends AmTestBase {

    /**
     * Loads every record of the entity whose `accountbank` equals the id and requires exactly one,
     * so a missing push or a duplicate one fails the test right here.
     */
    private static DynamicObject only(String entity, long accountId) {
        DynamicObject[] bills = Store.load(entity, new QFilter("accountbank", "=", accountId).toArray());
        assertEquals(1, bills.length);
        return bills[0];
    }

    /**
     * Reloads the bill on every call, so it reads what the operation stored rather than an object
     * held in memory; `index` is zero-based into the `entry` rows.
     */
    private static DynamicObject row(long billId, int index) {
        return load("am_inspectbill", billId).getDynamicObjectCollection("entry").get(index);
    }

    @Test
    public void auditPushesApplyBillsAndFinishesUnhandledRows() {
        // Accounts 11 to 14, one for each row of the bill below.
        for (long id = 11; id <= 14; id++) {
            account(id);
        }
        // Close request CB-1 in status A on account 14 is in flight, which is what makes the
        // fourth row fail.
        put("am_acctclosebill", 51, "billno", "CB-1", "billstatus", "A", "accountbank", 14L);
        put("am_inspectbill", 41, "billstatus", "A", "entry", rows(
                new Object[]{"id", 411L, "account", 11L, "opinion", "close"},
                new Object[]{"id", 412L, "account", 12L, "opinion", "change"},
                new Object[]{"id", 413L, "account", 13L, "opinion", "unhandle", "keepdate", "2027-06-30"},
                new Object[]{"id", 414L, "account", 14L, "opinion", "close"}));

        // The audit succeeds as a whole even though row 4 cannot push; that failure is kept on the
        // row instead.
        assertTrue(run("audit", "am_inspectbill", 41L).isSuccess());

        // The close request pushed for row 0 starts in status A and names bill 41 as its source,
        // and the row stores its key in `applyid`.
        DynamicObject close = only("am_acctclosebill", 11);
        assertEquals("A", close.getString("billstatus"));
        assertEquals("am_inspectbill", close.getString("srcbilltype"));
        assertEquals(41L, close.getLong("sourcebillid"));
        assertEquals(close.getPkValue(), row(41, 0).get("applyid"));
        // The change request carries the account in its `entryentity2` entry rather than in a
        // header field.
        DynamicObject change = only("am_changeapply", 12);
        assertEquals(12L, change.getDynamicObjectCollection("entryentity2").get(0).getLong("e_accountbank"));
        assertEquals(change.getPkValue(), row(41, 1).get("applyid"));
        // An unhandled row is finished at once, and its `keepdate` becomes account 13's
        // `inspectdate`.
        assertTrue(row(41, 2).getBoolean("isfinish"));
        assertEquals(DateUtils.stringToDate("2027-06-30", "yyyy-MM-dd"), load("am_accountbank", 13).getDate("inspectdate"));
        // The failing row gets the in-flight message naming CB-1 and no `applyid`.
        assertEquals("该账户已存在在途的销户申请单据：CB-1。", row(41, 3).getString("errorreason"));
        assertNull(row(41, 3).get("applyid"));
        // Rows 0 and 1 still wait on their requests, so the bill is expected in C with user 2 as
        // auditor.
        DynamicObject bill = load("am_inspectbill", 41);
        assertEquals("C", bill.getString("billstatus"));
        assertEquals(2L, bill.getLong("auditor"));
    }

    @Test
    public void auditOfUnhandledRowsOnlyFinishesTheBill() {
        // When every row is unhandled, nothing is pushed.
        account(11);
        put("am_inspectbill", 41, "billstatus", "A", "entry", rows(new Object[]{"id", 411L, "account", 11L, "opinion", "unhandle"}));

        assertTrue(run("audit", "am_inspectbill", 41L).isSuccess());

        // The bill goes straight to D here, rather than to C as in the previous test.
        assertEquals("D", load("am_inspectbill", 41).getString("billstatus"));
        // A row without `keepdate` leaves the test expecting 2026-01-01 for the account.
        assertEquals(DateUtils.stringToDate("2026-01-01", "yyyy-MM-dd"), load("am_accountbank", 11).getDate("inspectdate"));

        // Two unhandled rows point at the same account with different keep dates.
        put("am_inspectbill", 42, "billstatus", "A", "entry", rows(new Object[]{"id", 421L, "account", 11L, "opinion", "unhandle", "keepdate", "2027-01-01"},
                new Object[]{"id", 422L, "account", 11L, "opinion", "unhandle", "keepdate", "2027-02-01"}));
        assertTrue(run("audit", "am_inspectbill", 42L).isSuccess());
        // The second row's 2027-02-01 is expected; it is later both in row order and in time, so
        // this does not tell which of the two decides.
        assertEquals(DateUtils.stringToDate("2027-02-01", "yyyy-MM-dd"), load("am_accountbank", 11).getDate("inspectdate"));
    }

    @Test
    public void handPushPushesTheSelectedRowsAndReportsEachFailure() {
        account(11);
        account(12);
        account(14);
        put("am_acctclosebill", 51, "billno", "CB-1", "billstatus", "A", "accountbank", 14L);
        // Hand push runs on an already audited bill (C); row 0 carries an old error reason to show
        // that a success clears it.
        put("am_inspectbill", 41, "billstatus", "C", "entry", rows(
                new Object[]{"id", 411L, "account", 11L, "opinion", "close", "errorreason", "旧原因"},
                new Object[]{"id", 412L, "account", 12L, "opinion", "change"},
                new Object[]{"id", 414L, "account", 14L, "opinion", "close"}));

        // `selectRows` `[[0,2]]` is expected to select zero-based rows 0 and 2 and leave the
        // change row out.
        OperationResult result = run("handpush", "am_inspectbill", option("selectRows", "[[0,2]]"), 41L);

        // One failed row makes the whole result fail; the message counts rows from 1, so index 2
        // is reported as row 3.
        assertFalse(result.isSuccess());
        assertEquals("第3行，手工下推失败原因：该账户已存在在途的销户申请单据：CB-1。", messages(result));
        assertEquals(only("am_acctclosebill", 11).getPkValue(), row(41, 0).get("applyid"));
        assertNull(row(41, 0).get("errorreason"));
        // No change request exists at all, which proves row 1 was not pushed.
        assertEquals(0, Store.load("am_changeapply", new QFilter[]{QFilter.of("1=1")}).length);
        assertEquals("该账户已存在在途的销户申请单据：CB-1。", row(41, 2).getString("errorreason"));
    }

    /**
     * Builds audited bill 41 with close request 51 (in `closeStatus`) and change request 52 (in A)
     * pushed from it, plus an already finished unhandled row; row 1 holds an old error reason to
     * check that unaudit clears it.
     */
    private static void auditedBillWithApplyBills(String closeStatus) {
        account(11);
        account(12);
        account(13);
        put("am_acctclosebill", 51, "billno", "CB-1", "billstatus", closeStatus, "accountbank", 11L, "srcbilltype", "am_inspectbill", "sourcebillid", 41L);
        put("am_changeapply", 52, "billno", "CA-1", "billstatus", "A", "accountbank", 12L, "srcbilltype", "am_inspectbill", "sourcebillid", 41L);
        put("am_inspectbill", 41, "billstatus", "C", "entry", rows(
                new Object[]{"id", 411L, "account", 11L, "opinion", "close", "applyid", 51L},
                new Object[]{"id", 412L, "account", 12L, "opinion", "change", "applyid", 52L, "errorreason", "旧原因"},
                new Object[]{"id", 413L, "account", 13L, "opinion", "unhandle", "isfinish", "1"}));
    }

    @Test
    public void unauditDeletesTheApplyBillsAndResetsTheRows() {
        // Both requests in A: the state in which unaudit is allowed.
        auditedBillWithApplyBills("A");

        assertTrue(run("unaudit", "am_inspectbill", 41L).isSuccess());

        // Unaudit deletes both pushed requests and returns the bill to A with its rows reset.
        assertNull(load("am_acctclosebill", 51));
        assertNull(load("am_changeapply", 52));
        assertEquals("A", load("am_inspectbill", 41).getString("billstatus"));
        assertFalse(row(41, 2).getBoolean("isfinish"));
        assertNull(row(41, 1).get("errorreason"));
        // The reset inspect date depends on the clock, so it is checked against a window: after
        // `getLastDay(now, 2)` and before the current date.
        Date inspectDate = load("am_accountbank", 13).getDate("inspectdate");
        assertTrue(inspectDate.before(DateUtils.getCurrentDate()) && inspectDate.after(DateUtils.getLastDay(new Date(), 2)));
    }

    @Test
    public void unauditRefusedUnlessProcessingAndApplyBillsSaved() {
        // Close request 51 in C blocks bill 41, and bill 42 in D is blocked by its own status.
        auditedBillWithApplyBills("C");
        put("am_inspectbill", 42, "billstatus", "D", "entry", rows(new Object[]{"id", 421L, "account", 13L, "opinion", "unhandle"}));

        // Both bills go through one run and each is reported, giving two messages while nothing is
        // deleted or changed.
        OperationResult result = run("unaudit", "am_inspectbill", 41L, 42L);

        assertFalse(result.isSuccess());
        assertEquals(2, result.getAllErrorOrValidateInfo().size());
        assertTrue(messages(result).startsWith("仅允许反审核同时满足以下条件的巡检处理单"));
        assertNotNull(load("am_acctclosebill", 51));
        assertNotNull(load("am_changeapply", 52));
        assertEquals("C", load("am_inspectbill", 41).getString("billstatus"));
    }

    @Test
    public void completedApplyBillWritesBackToItsInspectBill() {
        auditedBillWithApplyBills("A");
        // Saving the change request in status B does not yet finish its row.
        DynamicObject change = load("am_changeapply", 52);
        change.set("billstatus", "B");
        assertTrue(TmcOperateServiceHelper.execOperate("save", "am_changeapply", new DynamicObject[]{change}, OperateOption.create()).isSuccess());
        assertFalse(row(41, 1).getBoolean("isfinish"));

        // Status E finishes row 1, but the bill stays C while close request 51 is still in A.
        change.set("billstatus", "E");
        assertTrue(TmcOperateServiceHelper.execOperate("save", "am_changeapply", new DynamicObject[]{change}, OperateOption.create()).isSuccess());
        assertTrue(row(41, 1).getBoolean("isfinish"));
        assertEquals("C", load("am_inspectbill", 41).getString("billstatus"));

        // Once the close request also reaches E, every row is finished (row 2 already was), so the
        // bill moves to D.
        DynamicObject close = load("am_acctclosebill", 51);
        close.set("billstatus", "E");
        assertTrue(TmcOperateServiceHelper.execOperate("save", "am_acctclosebill", new DynamicObject[]{close}, OperateOption.create()).isSuccess());
        assertEquals("D", load("am_inspectbill", 41).getString("billstatus"));
    }

    @Test
    public void newApplyBillRefusedWhileTheAccountHasOneInFlight() {
        account(14);
        account(15);
        account(16);
        // Close in A (account 14) and change in B (account 15) count as in flight; on account 16 a
        // close in E and a change in C do not.
        put("am_acctclosebill", 51, "billno", "CB-1", "billstatus", "A", "accountbank", 14L);
        put("am_changeapply", 53, "billno", "CA-3", "billstatus", "B", "accountbank", 15L);
        put("am_acctclosebill", 54, "billno", "CB-4", "billstatus", "E", "accountbank", 16L);
        put("am_changeapply", 55, "billno", "CA-5", "billstatus", "C", "accountbank", 16L);

        // `runNew` saves a new bill; a change on 14 is refused because of close request CB-1.
        OperationResult changeOfFourteen = runNew("save", fill(BusinessDataServiceHelper.newDynamicObject("am_changeapply"), "accountbank", 14L));
        assertEquals("该账户已存在在途的销户申请单据：CB-1。", messages(changeOfFourteen));
        // The check also works across types: a close on 15 is refused because of change request
        // CA-3.
        OperationResult closeOfFifteen = runNew("save", fill(BusinessDataServiceHelper.newDynamicObject("am_acctclosebill"), "accountbank", 15L));
        assertEquals("该账户已存在在途的变更申请单据：CA-3。", messages(closeOfFifteen));
        DynamicObject closeOfSixteen = fill(BusinessDataServiceHelper.newDynamicObject("am_acctclosebill"), "accountbank", 16L);
        assertTrue(runNew("save", closeOfSixteen).isSuccess());
        // After saving, the new object carries the id it was stored under.
        assertNotNull(load("am_acctclosebill", closeOfSixteen.getLong("id")));
    }

    @Test
    public void pushedApplyBillDeletedOnlyFromItsInspectBill() {
        // Requests 51 and 52 were pushed from an inspect bill; 53 has no source.
        put("am_acctclosebill", 51, "billstatus", "A", "srcbilltype", "am_inspectbill");
        put("am_changeapply", 52, "billstatus", "A", "srcbilltype", "am_inspectbill");
        put("am_changeapply", 53, "billstatus", "A");

        assertEquals("账户巡检处理单下推生成的“销户申请”，不允许删除，请通过上游单据变更处理。", messages(run("delete", "am_acctclosebill", 51L)));
        assertNotNull(load("am_acctclosebill", 51));
        // The refusal is per bill: in one run, 52 is kept while 53 is deleted.
        OperationResult changes = run("delete", "am_changeapply", 52L, 53L);
        assertEquals("账户巡检处理单下推生成的“变更申请”，不允许删除，请通过上游单据变更处理。", messages(changes));
        assertNotNull(load("am_changeapply", 52));
        assertNull(load("am_changeapply", 53));

        // The `JUMP_DELETE_VALIDATE` option set to "true" skips the source check, so the pushed
        // request can be deleted.
        assertTrue(run("delete", "am_acctclosebill", option("JUMP_DELETE_VALIDATE", "true"), 51L).isSuccess());
        assertNull(load("am_acctclosebill", 51));
    }
}
