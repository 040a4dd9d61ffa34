/*
 * Gives each test a fresh in-memory store seeded with two organizations and user 2, plus helpers
 * that build records from name-value pairs, run named operations through the operation service,
 * and join the results' messages. account adds the defaults of a normal account owned by
 * organization 1, and the test's own fields override them. fill walks the pairs recursively, so
 * nested arrays become entry rows.
 */
package kd.tmc.am;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * Records in the stand-in's store, operations run as the metadata wires them.
 */
public abstract class AmTestBase {

    @Before
    public void resetStore() {
        // Clearing first keeps records from one test out of the next, because the store is reached
        // through static calls.
        Store.clear();
        RequestContext.get().setCurrUserId(2L);
        put("bos_org", 1, "name", "华东公司");
        put("bos_org", 3, "name", "华南公司");
        // User 2 gets one permission row, for organization 1, so organization 3 lies outside the
        // user's permitted organizations.
        put("bos_user", 2, "name", "张三", "permorgs", rows(new Object[]{"fbasedataid", 1L}));
    }

    /** A normal account of org 1, with the fields given after it. */
    protected static DynamicObject account(long id, Object... fields) {
        // The bank account number is 62 followed by the id, so account 11 shows as 6211 in
        // messages, while its number field reads A11.
        Object[] defaults = {"number", "A" + id, "bankaccountnumber", "62" + id, "company", 1L, "createorg", 1L, "creator", 2L,
                "acctstatus", "normal", "acctstyle", "general", "acctclassify", "B", "inspectdate", "2026-01-01"};
        // The test's fields are appended after the defaults and fill sets them in order, so a
        // repeated name such as company overrides its default.
        Object[] all = Arrays.copyOf(defaults, defaults.length + fields.length);
        System.arraycopy(fields, 0, all, defaults.length, fields.length);
        return put("am_accountbank", id, all);
    }

    protected static DynamicObject put(String entity, long id, Object... fields) {
        DynamicObject record = fill(BusinessDataServiceHelper.newDynamicObject(entity), fields);
        // The id is set after filling, so an id given among the fields is overwritten.
        record.set("id", id);
        Store.put(record);
        return record;
    }

    protected static DynamicObject fill(DynamicObject record, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            String name = (String) fields[i];
            // A two-dimensional array marks an entry: each inner array is filled into a new row of
            // that collection.
            if (fields[i + 1] instanceof Object[][]) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(name);
                Arrays.stream((Object[][]) fields[i + 1]).forEach(row -> fill(rows.addNew(), row));
            } else {
                // Integer values are widened to Long, so fields written as 5 and 5L are stored
                // alike.
                record.set(name, fields[i + 1] instanceof Integer ? Long.valueOf((Integer) fields[i + 1]) : fields[i + 1]);
            }
        }
        return record;
    }

    protected static Object[][] rows(Object[]... rows) {
        // Only gives the varargs rows the Object[][] type that fill checks for.
        return rows;
    }

    protected static DynamicObject load(String entity, long id) {
        return Store.load(entity, id);
    }

    protected static OperationResult run(String operation, String entity, OperateOption option, Object... ids) {
        return TmcOperateServiceHelper.execOperate(operation, entity, ids, option);
    }

    protected static OperationResult run(String operation, String entity, Object... ids) {
        return run(operation, entity, OperateOption.create(), ids);
    }

    /** Runs the operation on records not yet saved, as a user's new bills. */
    protected static OperationResult runNew(String operation, DynamicObject... records) {
        // The entity name comes from the first record, so every record passed must be of that
        // entity.
        return TmcOperateServiceHelper.execOperate(operation, records[0].getDataEntityType().getName(), records, OperateOption.create());
    }

    protected static OperateOption option(String... variables) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < variables.length; i += 2) {
            // Pairs are name then value, and an odd count throws on the missing value.
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return option;
    }

    protected static String messages(OperationResult result) {
        // Error and validation messages are joined with a vertical bar, in the order the result
        // lists them, and the assertions compare that text exactly.
        return result.getAllErrorOrValidateInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("|"));
    }
}
