/*
 * Drives the validators of bank-account operations end to end. Each test seeds records, runs
 * change, save, managetransfer or submit, and compares the joined messages exactly, so both
 * message text and order are checked. put stores records that are already saved, while newRecord
 * builds unsaved ones for runNew.
 */
package kd.tmc.am.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.am.AmTestBase;

public class BankAcctValidatorTest extends AmTestBase {

    /**
     * Builds a record with no id and no store entry, so save treats it as new.
     */
    private static DynamicObject newRecord(String entity, Object... fields) {
        return fill(BusinessDataServiceHelper.newDynamicObject(entity), fields);
    }

    @Test
    public void changeRefusesMixedBatchesWithoutTheApplyParameter() {
        // Accounts 11 and 12 belong to different organizations. 13 and 14 are classified I, which
        // the expected messages treat as internal accounts.
        account(11);
        account(12, "company", 3L);
        account(13, "acctclassify", "I");
        account(14, "acctclassify", "I");
        // A single account passes even without the apply parameter.
        assertTrue(run("change", "am_accountbank", 11L).isSuccess());

        // Mixed organizations are refused before any parameter check.
        assertEquals("选择了多个归属组织的银行账户，不支持批量变更。", messages(run("change", "am_accountbank", 11L, 12L)));
        // Same organization but no parameter record: 6211 and organization 1's name fill the two
        // placeholders of BATCH_COMPANY_NO_PARAM.
        assertEquals("6211：归属组织“华东公司”未启用变更申请流程，不支持批量变更。", messages(run("change", "am_accountbank", 11L, 13L)));
        // With am003 set for organization 1 the parameter check passes, so the internal-account
        // rule is the next refusal, both for an all-internal batch and for a mixed one.
        put("am_parameter", 81, "org", 1L, "am003", "1");
        assertEquals("内部账户不支持批量变更。", messages(run("change", "am_accountbank", 13L, 14L)));
        assertEquals("内部账户不支持批量变更。", messages(run("change", "am_accountbank", 11L, 13L)));
    }

    @Test
    public void changeRefusesEachAccountThatBreaksARule() {
        // Organization 1 enables the apply flow and the one-basic-account check, so each account
        // below reaches its own rule.
        put("am_parameter", 81, "org", 1L, "am003", "1", "ischeckonebasic", true);
        account(11);
        // A change apply left in status B is expected to count as pending for account 11.
        put("am_changeapply", 52, "billstatus", "B", "accountbank", 11L);
        assertEquals("6211：该账户已存在在途变更单据", messages(run("change", "am_accountbank", 11L)));
        // Creating organization 3 lies outside user 2's permitted organizations, which gives the
        // permission message.
        account(12, "createorg", 3L);
        assertEquals("6212：使用权组织无权限对分配的账户做变更操作。", messages(run("change", "am_accountbank", 12L)));
        // The closing status is one of those that block a change.
        account(13, "acctstatus", "closing");
        assertEquals("6213：冻结、销户中、已销户状态的银行账户无法发起变更申请", messages(run("change", "am_accountbank", 13L)));
        // Two basic accounts share one company, so changing 14 finds 15, since isExistBasicAccount
        // leaves out only the account itself.
        account(14, "acctstyle", "basic");
        account(15, "acctstyle", "basic");
        assertEquals("该组织已存在一个“基本存款账户”，请确认。", messages(run("change", "am_accountbank", 14L)));
        account(16);
        account(17);
        // Only 16 has a pending transfer. The message names 6216 alone, and 17 adds nothing.
        put("am_managetransfer", 91, "billstatus", "B", "accountbank", 16L);
        assertEquals("银行账户“6216”存在在途的管理权转让单，不允许操作“变更”。", messages(run("change", "am_accountbank", 16L, 17L)));
    }

    @Test
    public void saveRequiresProxyInfoForProxyInquiryAccounts() {
        put("bd_currency", 5, "name", "人民币");
        // Account 11 lists proxy inquiry among its functions but has no proxy rows, which gives
        // the first message.
        account(11, "issetbankinterface", true, "bebankfunc", "balance,proxyinquiry");
        // Rows one and three carry neither a query nor a pay account, yet the expected output
        // lists that message only once.
        account(12, "issetbankinterface", true, "bebankfunc", "proxyinquiry",
                "proxyentry", rows(new Object[]{"p_currency", 5L}, new Object[]{"p_currency", 5L, "p_queryaccount", "Q1"}, new Object[]{"p_payaccount", ""}));
        // Account 13 has no bank interface and adds no message despite proxy inquiry.
        account(13, "bebankfunc", "proxyinquiry");

        OperationResult result = run("save", "am_accountbank", 11L, 12L, 13L);

        assertEquals("已开通代理查询的账户，请录入代理查询信息。|“代理查询账号”与“代理付款账号”至少录入一项。", messages(result));
    }

    @Test
    public void saveRefusesVirtualAccountsTakenOrRepeated() {
        put("bd_bebank", 7, "name", "工行");
        put("bd_bebank", 8, "name", "招行");
        // Stored account 11 holds V1 at bank 7 and V2 with no bank.
        account(11, "virtualentity", rows(new Object[]{"virtualaccount", "V1", "openbank", 7L}, new Object[]{"virtualaccount", "V2"}));
        // Row 1 is empty, row 2 repeats V2 with no bank, row 3 repeats V1 at bank 7, rows 4 and 5
        // repeat each other, and row 6 is unused. The duplicate message has no row number and
        // comes after the row messages.
        DynamicObject account = newRecord("am_accountbank", "virtualentity", rows(new Object[]{"virtualaccount", ""},
                new Object[]{"virtualaccount", "V2"}, new Object[]{"virtualaccount", "V1", "openbank", 7L},
                new Object[]{"virtualaccount", "V3", "openbank", 8L}, new Object[]{"virtualaccount", "V3", "openbank", 8L},
                new Object[]{"virtualaccount", "V4"}));

        assertEquals("第1行，“关联虚拟账号”为空。|第2行，虚拟账号“V2”已被关联，建议填写开户行，系统通过“关联虚拟账号”与“开户行”组合判断唯一性。"
                        + "|第3行，虚拟账号“V1”已被银行账号“6211”关联，请检查修改。|虚拟账号“V3-招行”存在多条记录，请检查修改。",
                messages(runNew("save", account)));
        // V5 and V6 are unused, so the new account saves.
        assertTrue(runNew("save", newRecord("am_accountbank", "virtualentity",
                rows(new Object[]{"virtualaccount", "V5", "openbank", 7L}, new Object[]{"virtualaccount", "V6"}))).isSuccess());
        // A row with no bank clashes even with another row of the same bill: row 2's V7 is
        // reported because row 1 holds V7 at bank 7.
        assertEquals("第2行，虚拟账号“V7”已被关联，建议填写开户行，系统通过“关联虚拟账号”与“开户行”组合判断唯一性。",
                messages(runNew("save", newRecord("am_accountbank", "virtualentity",
                        rows(new Object[]{"virtualaccount", "V7", "openbank", 7L}, new Object[]{"virtualaccount", "V7"})))));

        // The change apply refers to account 11 both as its account and on the row, so V1 at bank
        // 7 is not counted as taken.
        DynamicObject change = newRecord("am_changeapply", "accountbank", 11L,
                "virtualentity", rows(new Object[]{"virtualaccount", "V1", "openbank", 7L, "virtualbankaccount", 11L}));
        assertTrue(runNew("save", change).isSuccess());
    }

    @Test
    public void manageTransferAllowedOnlyForOneFreeNormalAccount() {
        account(11);
        // A normal account whose creating organization is its owner passes.
        assertTrue(run("managetransfer", "am_accountbank", 11L).isSuccess());
        // The same id twice still counts as two records and is refused.
        assertEquals("只支持单条数据操作，请选择一条数据。", messages(run("managetransfer", "am_accountbank", 11L, 11L)));

        // Account 12 breaks several rules at once: frozen status, control strategy 7 and
        // finorgtype clearinghouse, plus the pending transfer, close and change bills added below.
        account(12, "acctstatus", "freeze", "ctrlstrategy", "7", "finorgtype", "clearinghouse");
        put("am_managetransfer", 91, "billstatus", "A", "accountbank", 12L);
        put("am_acctclosebill", 51, "billstatus", "A", "accountbank", 12L);
        // The change apply names account 12 only in its second entryentity2 row, and it is still
        // expected to be found.
        put("am_changeapply", 52, "billstatus", "B", "entryentity2", rows(new Object[]{"e_accountbank", 13L}, new Object[]{"e_accountbank", 12L}));

        // One message per broken rule, in a fixed order. The createorg variable of 3 differs from
        // the account's creating organization 1, which gives the creator message.
        assertEquals("只有正常状态的银行账户才允许“管理权转让”。|银行账户存在在途的管理权转让单，请确认。"
                        + "|银行账户“6212”的控制策略为“私有”，不允许“管理权转让”。|只有创建组织才能进行“管理权转让”。"
                        + "|结算中心账户不允许操作“管理权转让”。|银行账户“6212”存在在途的销户申请单，请确认。|银行账户“6212”存在在途的变更申请单，请确认。",
                messages(run("managetransfer", "am_accountbank", option("createorg", "3"), 12L)));
    }

    @Test
    public void manageTransferSubmitChecksTheTargetOrg() {
        put("bos_org", 5, "name", "华北公司");
        account(11, "acctstyle", "basic");
        account(12, "acctstyle", "basic", "company", 3L);
        account(13, "acctstyle", "basic");
        // Only target organization 3 turns on the one-basic check, and it already holds basic
        // account 12.
        put("am_parameter", 81, "org", 3L, "ischeckonebasic", true);
        // Organizations 1 and 3 have differing periods. Organization 5 has none, so bill 92 gets
        // no period prompt.
        put("am_orgperiod", 82, "org", 1L, "currentperiod", "2026-11");
        put("am_orgperiod", 83, "org", 3L, "currentperiod", "2026-12");
        put("am_managetransfer", 91, "billstatus", "A", "accountbank", 11L, "originorg", 1L, "targetorg", 3L);
        put("am_managetransfer", 92, "billstatus", "A", "accountbank", 13L, "originorg", 1L, "targetorg", 5L);

        OperationResult result = run("submit", "am_managetransfer", 91L, 92L);

        // The period prompt names the account by its number A11, not by its bank account number.
        assertEquals("目标管理权组织已存在一个“基本存款账户”，请确认。|银行账户“A11”的转让组织与目标管理权组织的当前期间不一致，请确认。", messages(result));
        // Bill 91 stays in A while 92 moves to B, so each bill in the batch is judged on its own.
        assertEquals("A", load("am_managetransfer", 91).getString("billstatus"));
        assertEquals("B", load("am_managetransfer", 92).getString("billstatus"));
    }

    @Test
    public void proxyAccountSaveRefusesDuplicatesAndEmptyAccounts() {
        put("bd_currency", 5, "name", "人民币");
        put("bd_currency", 6, "name", "美元");
        account(11);
        // An enabled proxy record for account 11 and currency 5 already exists, and saving that
        // same record again passes.
        put("am_proxyinquiryaccount", 61, "bankacct", 11L, "currency", 5L, "enable", "1", "proxyinquiryaccount", "Q");
        assertTrue(run("save", "am_proxyinquiryaccount", 61L).isSuccess());

        DynamicObject duplicate = newRecord("am_proxyinquiryaccount", "bankacct", 11L, "currency", 5L);
        // A new record for the same account and currency is refused as a duplicate, and because it
        // has neither account it also gets the missing-account message.
        assertEquals("6211 + 人民币 已存在可用代理查询账号，请勿重复维护。|“代理查询账号”与“代理付款账号”至少录入一项。", messages(runNew("save", duplicate)));
        DynamicObject dollars = newRecord("am_proxyinquiryaccount", "bankacct", 11L, "currency", 6L, "payaccount", "P");
        // A different currency with a pay account passes, and the saved record can be loaded by
        // the id that save set on the object.
        assertTrue(runNew("save", dollars).isSuccess());
        assertEquals("P", load("am_proxyinquiryaccount", dollars.getLong("id")).getString("payaccount"));
    }

    private static DynamicObject strategy(String name, Object... fields) {
        // The defaults turn every limit flag off and set a zero minimum retained amount. The
        // fields passed in override them through fill.
        DynamicObject strategy = newRecord("am_strategy", "number", "S-" + name, "name", name, "isinnerstrategy", false, "ispaylimit", false,
                "islimitstrgy", false, "isballimit", false, "miniacctlimit", BigDecimal.ZERO);
        return fill(strategy, fields);
    }

    @Test
    public void strategySaveChecksNameAndLimits() {
        put("am_strategy", 71, "name", "策略一", "isinnerstrategy", false);
        put("am_billstrategy", 72, "limitpersonal", true);
        // Strategy 71 already uses the name. The single row has no amount, the total row has a
        // zero amount and no count, and with isballimit on, the zero minimum counts as missing.
        assertEquals("S-策略一：“名称”已存在。|限定方式为“单笔限额”时，“限定金额”必录。|限定方式为“非单笔限额”时，“限定金额”或“限定笔数”至少需维护一项。"
                        + "|保存失败，“最低留存金额”必录。",
                messages(runNew("save", strategy("策略一", "ispaylimit", true, "isballimit", true, "limitwayentry",
                        rows(new Object[]{"limitway", "single"}, new Object[]{"limitway", "total", "limitamount", BigDecimal.ZERO})))));
        // The payment limit is on but there are no limit-way rows.
        assertEquals("“开启账户支付限额”开启时，请维护对应的限定方式。", messages(runNew("save", strategy("策略二", "ispaylimit", true))));
        // islimitstrgy is on but there are no limitentry rows.
        assertEquals("保存失败，请先设置“限额策略”。", messages(runNew("save", strategy("策略二", "islimitstrgy", true))));
        // An inner strategy may reuse the name held by 71, which is not inner.
        assertTrue(runNew("save", strategy("策略一", "isinnerstrategy", true)).isSuccess());
        // Saved together, only the second strategy errs, and the message carries no name prefix.
        assertEquals("“开启账户支付限额”开启时，请维护对应的限定方式。",
                messages(runNew("save", strategy("策略四"), strategy("策略五", "ispaylimit", true))));

        // The single row limits personal and the total row does not, while bill strategy 72 limits
        // personal, so only a warning is expected.
        DynamicObject mismatch = strategy("策略三", "ispaylimit", true, "limitwayentry", rows(
                new Object[]{"limitway", "single", "limitamount", BigDecimal.TEN, "limitpersonal", true},
                new Object[]{"limitway", "total", "limitcount", 3L}), "limitentry", rows(new Object[]{"limitbillstrategy", 72L}));
        OperationResult result = runNew("save", mismatch);
        // A warning keeps the result successful, and the strategy is stored.
        assertTrue(result.isSuccess());
        assertEquals(ErrorLevel.Warning, result.getAllErrorOrValidateInfo().get(0).getLevel());
        assertEquals("限定方式的“限定对私”与业务单据控制点的“限定对私”未匹配，请检查。", messages(result));
        assertFalse(load("am_strategy", mismatch.getLong("id")) == null);
    }
}
