/*
 * Tests an upgrade step that copies strategy settings from `t_ifm_strategysetting` on the TMC
 * route into `t_am_inacctstrasetting` on the BASE route. Rows with the same `fid` are replaced and
 * other rows are kept. The step runs twice to show a rerun does not duplicate rows. A third run
 * that fails must leave the target as it was.
 */
package kd.tmc.ifm.business.service.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;

public class InnerStrategySetUpgradeServiceTest {

    private static List<String> rows(String table) {
        List<String> rows = new ArrayList<>();
        // Reads five columns ordered by `fid`, so the string of rows can be compared exactly.
        for (Row row : DB.queryDataSet("test", DBRouteConst.BASE, "select fid, fnumber, fcreatorid, fcreatetime, fcheckopname from " + table + " order by fid")) {
            rows.add(row.getValues().values().toString());
        }
        return rows;
    }

    @Test
    public void upgradeCopiesStrategySettingsAndReplacesThemOnARerun() {
        DB.execute(DBRouteConst.TMC, "insert into t_ifm_strategysetting(fid, fnumber, fcreatorid, fcreatetime, fcheckopname)"
                + " values (1, 'N1', 7, '2026-01-01 10:00:00', '审核'), (2, 'N2', 8, null, null)");
        // The target already holds fid 2, which the source must replace, and fid 3, which has no
        // source row and must survive.
        DB.execute(DBRouteConst.BASE, "insert into t_am_inacctstrasetting(fid, fnumber) values (2, 'OLD'), (3, 'KEEP')");

        assertTrue(new InnerStrategySetUpgradeService().afterExecuteSqlWithResult("1.0", "after", "am", "upgrade.sql").isSuccess());
        // The second run's result is ignored; the expected table below has no duplicates, so a
        // rerun replaces rows rather than adding them.
        new InnerStrategySetUpgradeService().afterExecuteSqlWithResult("1.0", "after", "am", "upgrade.sql");

        assertEquals("[[1, N1, 7, 2026-01-01 10:00:00.0, 审核], [2, N2, 8, null, null], [3, KEEP, null, null, null]]",
                rows("t_am_inacctstrasetting").toString());

        DB.execute(DBRouteConst.TMC, "insert into t_ifm_strategysetting(fid, fnumber) values (4, 'N4')");
        // The constraint makes copying N4 fail; afterwards the table must still be exactly as
        // before, with none of the earlier rows removed.
        DB.execute(DBRouteConst.BASE, "alter table t_am_inacctstrasetting add constraint no_n4 check (fnumber <> 'N4')");
        assertFalse(new InnerStrategySetUpgradeService().afterExecuteSqlWithResult("1.0", "after", "am", "upgrade.sql").isSuccess());
        assertEquals("[[1, N1, 7, 2026-01-01 10:00:00.0, 审核], [2, N2, 8, null, null], [3, KEEP, null, null, null]]",
                rows("t_am_inacctstrasetting").toString());
    }
}
