/*
 * Tests running an inspect scheme and the checks on saving and deleting schemes. Each execute test
 * seeds accounts and transaction details. It then runs the scheme and reads back the inspect bills
 * it created and the one `am_inspectlog` record it writes. Rules are matched in order, the first
 * whose count range fits claims the account, and the bills are split by company. A failing run is
 * expected to report success and leave the failure in the log.
 */
package kd.tmc.am.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.AmTestBase;
import kd.tmc.fbp.common.util.DateUtils;

public class InspectSchemeTest extends AmTestBase {

    /**
     * Use-condition JSON with one filter row, `acctstatus != closed`, given to a rule so it skips
     * closed accounts.
     */
    private static final String NOT_CLOSED = "{\"filterCondition\":{\"rows\":[{\"field\":\"acctstatus\",\"operator\":\"!=\",\"value\":\"closed\"}]}}";

    private static DynamicObject[] all(String entity) {
        return Store.load(entity, QFilter.of("1=1").toArray());
    }

    /** account id → rule name, over all inspect bills */
    private static Map<Long, String> hits() {
        // The `TreeMap` keeps account ids ascending, so `toString` can be compared as a fixed
        // string; a later row for the same account overwrites an earlier one.
        Map<Long, String> hits = new TreeMap<>();
        Arrays.stream(all("am_inspectbill")).forEach(bill -> bill.getDynamicObjectCollection("entry")
                .forEach(row -> hits.put(row.getLong("account"), row.getString("rulename"))));
        return hits;
    }

    private static void detail(long id, long accountId, String bizDate) {
        put("am_transdetail", id, "accountbank", accountId, "bizdate", bizDate);
    }

    @Test
    public void executeCreatesABillPerCompanyAndInspectorAndLogsIt() {
        // Today as yyyy-MM-dd, the same form as the other string dates the helpers take.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(DateUtils.getCurrentDate());
        // Accounts 11, 14, 15 and 16 are expected to be left out: 11 has one transaction today
        // against an upper count of 0, 14 is closed, 15 was inspected today, and 16 is in company
        // 5, outside the scheme's orgs 1 and 3.
        account(11);
        account(12);
        account(13, "company", 3L);
        account(14, "acctstatus", "closed");
        account(15, "inspectdate", today);
        account(16, "company", 5L);
        detail(31, 11, today);
        put("am_inspectscheme", 21, "name", "久悬巡检", "inspector", "creator", "enable", "1",
                "orgentry", rows(new Object[]{"useorg", 1L}, new Object[]{"useorg", 3L}),
                "entry", rows(new Object[]{"rulename", "无交易", "statsource", "am_transdetail", "daterange", "12", "lowcount", 0, "upcount", 0}));

        // The bills are expected one per company: account 12's under org 1 and account 13's under
        // org 3.
        assertTrue(run("execute", "am_inspectscheme", 21L).isSuccess());

        DynamicObject[] bills = all("am_inspectbill");
        assertEquals(2, bills.length);
        assertEquals("{12=无交易, 13=无交易}", hits().toString());
        for (DynamicObject bill : bills) {
            assertEquals(bill.getDynamicObjectCollection("entry").get(0).getLong("account") == 12 ? 1L : 3L, bill.getLong("org"));
            // The inspector setting "creator" is expected to resolve to user 2.
            assertEquals(2L, bill.getDynamicObjectCollection("inspector").get(0).getDynamicObject("fbasedataid").getLong("id"));
            assertEquals("A", bill.getString("billstatus"));
            assertEquals(21L, bill.getDynamicObject("inspectscheme").getLong("id"));
            assertNotNull(bill.getString("billno"));
        }
        DynamicObject log = all("am_inspectlog")[0];
        assertEquals("finished", log.getString("status"));
        // The log counts two accounts and two bills, one detail entry per bill.
        assertEquals(2, log.getInt("accountcount"));
        assertEquals(2, log.getInt("billcount"));
        DynamicObjectCollection details = log.getDynamicObjectCollection("entry");
        assertEquals(2, details.size());
        // The first log entry is matched against the first bill as loaded, so this relies on both
        // being read in the same order.
        assertEquals(bills[0].getString("billno"), details.get(0).getString("billno"));
        assertEquals(bills[0].getLong("id"), details.get(0).getLong("inspectbill"));
    }

    @Test
    public void firstRuleWhoseCountFallsInRangeClaimsTheAccount() {
        // In-range counts are 2 for account 11, 1 for 12 and 0 for 13 (its only detail is from
        // 2025). Account 14 is closed and has none.
        account(11);
        account(12);
        account(13);
        account(14, "acctstatus", "closed");
        detail(31, 11, "2026-03-01");
        detail(32, 11, "2026-03-02");
        detail(33, 12, "2026-03-01");
        detail(34, 13, "2025-03-01");
        put("am_inspectscheme", 21, "name", "巡检", "inspector", "creator", "entry", rows(
                new Object[]{"rulename", "两笔", "statsource", "am_transdetail", "daterange", "custom", "lowcount", 2, "upcount", 2,
                        "startcustomrange", "2026-01-01", "endcustomrange", "2026-06-30"},
                new Object[]{"rulename", "少于三笔", "statsource", "am_transdetail", "daterange", "custom", "lowcount", 0, "upcount", 2,
                        "usecondition_tag", NOT_CLOSED, "startcustomrange", "2026-01-01", "endcustomrange", "2026-06-30"}));

        assertTrue(run("execute", "am_inspectscheme", 21L).isSuccess());

        // Account 11 fits both ranges, [2,2] and [0,2], but the first rule claims it. Accounts 12
        // and 13 fit only the second rule. Account 14's count of 0 misses the first rule, and
        // `NOT_CLOSED` keeps it out of the second. The accounts are set up alike, so there is one
        // bill.
        assertEquals("{11=两笔, 12=少于三笔, 13=少于三笔}", hits().toString());
        assertEquals(1, all("am_inspectbill").length);
    }

    @Test
    public void failedExecutionLeavesItsLogFailed() {
        account(11);
        // `daterange` "2" is a value the scheme does not accept, while "12" in the test above is
        // accepted.
        put("am_inspectscheme", 21, "name", "巡检", "inspector", "creator",
                "entry", rows(new Object[]{"rulename", "无交易", "statsource", "am_transdetail", "daterange", "2", "upcount", 5}));

        // The operation still reports success; the failure lives only in the log as status, error
        // text and trace id, and no bills are created.
        assertTrue(run("execute", "am_inspectscheme", 21L).isSuccess());

        DynamicObject log = all("am_inspectlog")[0];
        assertEquals("failed", log.getString("status"));
        assertTrue(log.getString("errormsg").contains("unknown date range: 2"));
        assertNotNull(log.getString("traceid"));
        assertEquals(0, all("am_inspectbill").length);
    }

    @Test
    public void disabledSchemeIsNotExecuted() {
        account(11);
        put("am_inspectscheme", 21, "name", "停用方案", "enable", "0", "inspector", "creator",
                "entry", rows(new Object[]{"rulename", "无交易", "statsource", "am_transdetail", "daterange", "12", "upcount", 5}));

        // A disabled scheme is refused with a message before any log is written.
        assertEquals("巡检方案“停用方案”已禁用，使用状态为“可用”的方案才能执行。", messages(run("execute", "am_inspectscheme", 21L)));
        assertEquals(0, all("am_inspectlog").length);
    }

    @Test
    public void saveRefusesALowerBoundAboveTheUpper() {
        // Row 1's equal bounds are allowed; row 2's 6 > 5 is refused. Scheme 22 is valid, so the
        // single message names row 2, counting from 1.
        put("am_inspectscheme", 21, "name", "巡检", "entry", rows(new Object[]{"lowcount", 5, "upcount", 5}, new Object[]{"lowcount", 6, "upcount", 5}));
        put("am_inspectscheme", 22, "name", "巡检二", "entry", rows(new Object[]{"lowcount", 0, "upcount", 5}));

        assertEquals("“巡检规则”第2行：“交易笔数下限”应小于或等于“交易笔数上限”。", messages(run("save", "am_inspectscheme", 21L, 22L)));
    }

    @Test
    public void deleteRefusedWhileInspectBillsUseTheScheme() {
        put("am_inspectscheme", 21, "name", "在用方案");
        put("am_inspectscheme", 22, "name", "闲置方案");
        put("am_inspectbill", 41, "inspectscheme", 21L);

        // Scheme 21 is referenced by bill 41 and is kept, while scheme 22 is deleted in the same
        // run.
        assertEquals("巡检方案“在用方案”已存在关联的账户巡检处理单，不允许删除，请通过“禁用”处理。", messages(run("delete", "am_inspectscheme", 21L, 22L)));
        assertNotNull(load("am_inspectscheme", 21));
        assertNull(load("am_inspectscheme", 22));
    }
}
