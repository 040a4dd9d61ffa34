/*
 * Copies the internal unit strategy settings from t_ifm_strategysetting into
 * t_am_inacctstrasetting when the upgrade runs. afterExecuteSqlWithResult opens a new transaction
 * and calls metaDataRemoveUpgrade. That method reads every source row on the TMC route and writes
 * batches of 5000 on the BASE route. Before each batch is inserted, deleteData removes target rows
 * with the same ids, so running the upgrade again replaces rows instead of duplicating them.
 */
package kd.tmc.ifm.business.service.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;

/**
 * 内部单位策略数据升级：由t_ifm_strategysetting升级至t_am_inacctstrasetting
 */
public class InnerStrategySetUpgradeService implements IUpgradeService {

	private static final Log logger = LogFactory.getLog(InnerStrategySetUpgradeService.class);

	@Override
	public UpgradeResult afterExecuteSqlWithResult(String version, String phase, String key, String sqlFileName) {
		// A failure inside the upgrade rolls its transaction back, is logged and marks the result
		// unsuccessful.
		UpgradeResult result = new UpgradeResult();
		result.setSuccess(true);
		logger.info("start upgrade strategysetting");
		// The copy runs in its own new transaction, separate from any transaction the caller
		// holds.
		try (TXHandle requiresNew = TX.requiresNew()) {
			try {
				metaDataRemoveUpgrade();
			} catch (Exception e) {
				requiresNew.markRollback();
				throw e;
			}
		} catch (Exception e) {
			result.setSuccess(false);
			logger.error(e);
		}
		logger.info("end upgrade strategysetting");
		return result;
	}

	private void metaDataRemoveUpgrade() {
		String querySql = "select "
				+ "fid,fnumber,fname,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,fdisablerid,fenablerid,fenabledate,fdisabledate,fbizbillid,fcheckfieldname,fcheckfieldval,"
				+ "fcheckop,finneracctpropval,finneracctpropname,fcheckopname from t_ifm_strategysetting";
		// When the source table has no rows, nothing is deleted or inserted.
		try (DataSet strategyData = DB.queryDataSet("InnerStrategySetUpgradeService", DBRouteConst.TMC, querySql)) {
			if (strategyData.isEmpty()) {
				return;
			}
			String insertSql = "insert into t_am_inacctstrasetting(fid,fnumber,fname,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid,"
					+ "fdisablerid,fenablerid,fenabledate,fdisabledate,fbizbillid,fcheckfieldname,fcheckfieldval,fcheckop,finneracctpropval,finneracctpropname,"
					+ "fcheckopname) values "
					+ "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			// upgradeIds keeps every id read, for the final log line, while upgradeDatas holds only
			// the rows of the current unsent batch.
			List<String> upgradeIds = new ArrayList<>();
			List<Object[]> upgradeDatas = new ArrayList<>();
			// The 21 parameters follow the column order of insertSql exactly, so adding a column means
			// changing both in step.
			try (DataSet strategyRows = strategyData.copy()) {
				for (Row ifmStrategySet : strategyRows) {
					Object[] params = new Object[] { ifmStrategySet.getLong("fid"), ifmStrategySet.getString("fnumber"),
							ifmStrategySet.getString("fname"), ifmStrategySet.getString("fstatus"),
							ifmStrategySet.getLong("fcreatorid"), ifmStrategySet.getLong("fmodifierid"),
							ifmStrategySet.getString("fenable"), ifmStrategySet.getDate("fcreatetime"),
							ifmStrategySet.getDate("fmodifytime"), ifmStrategySet.getLong("fmasterid"),
							ifmStrategySet.getLong("fdisablerid"), ifmStrategySet.getLong("fenablerid"),
							ifmStrategySet.getDate("fenabledate"), ifmStrategySet.getDate("fdisabledate"),
							ifmStrategySet.getString("fbizbillid"), ifmStrategySet.getString("fcheckfieldname"),
							ifmStrategySet.getString("fcheckfieldval"), ifmStrategySet.getString("fcheckop"),
							ifmStrategySet.getString("finneracctpropval"), ifmStrategySet.getString("finneracctpropname"),
							ifmStrategySet.getString("fcheckopname") };
					upgradeDatas.add(params);
					upgradeIds.add(ifmStrategySet.getString("fid"));
					// 防止upgradeDatas集合过大导致OOM
					if (upgradeDatas.size() % 5000 == 0) {
						// 先删除目标表中本批次已存在的数据
						deleteData(upgradeIds.subList(upgradeIds.size() - upgradeDatas.size(), upgradeIds.size()));
						DB.executeBatch(DBRouteConst.BASE, insertSql, upgradeDatas);
						upgradeDatas.clear();
					}
				}
			}
			// 先删除目标表中剩余批次已存在的数据
			deleteData(upgradeIds.subList(upgradeIds.size() - upgradeDatas.size(), upgradeIds.size()));
			DB.executeBatch(DBRouteConst.BASE, insertSql, upgradeDatas);
			logger.info("upgrade upgradeIds:{}", String.join(",", upgradeIds));
		}
	}

	/**
	 * Deletes the target rows whose ids are in the list. Ids were kept as strings and are turned
	 * back into Long values for the fid parameter.
	 */
	private void deleteData(List<String> upgradeIds) {
		if (upgradeIds.size() == 0) {
			return;
		}
		List<Object[]> batchParam = new ArrayList<>(16);
		String sql = "delete from t_am_inacctstrasetting where fid = ?";
		for (String upgradeId : upgradeIds) {
			batchParam.add(new Object[] { Long.valueOf(upgradeId) });
		}
		DB.executeBatch(DBRouteConst.BASE, sql, batchParam);
	}
}
