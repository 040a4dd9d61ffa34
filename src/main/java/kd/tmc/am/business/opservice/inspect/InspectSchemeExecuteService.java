/*
 * Finds the bank accounts that each inspection scheme flags and saves inspection bills for them,
 * one bill per company and inspector pair. For every scheme, process narrows open accounts by
 * company and each sub-scheme's use condition. It then counts each account's records in the
 * sub-scheme's statistics entity within a business-date window and keeps accounts whose count
 * falls in the sub-scheme's inclusive range. Hits are gathered into two maps shared across
 * sub-schemes: accounts per company and inspector, and the winning sub-scheme name per account.
 * createInspectBill turns these maps into bills. Each scheme runs inside a start, set, finish or
 * error, remove sequence on the inspection log helper.
 */
package kd.tmc.am.business.opservice.inspect;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.am.common.enums.InspectDateRangeEnum;
import kd.tmc.am.common.helper.InspectLogHelper;
import kd.tmc.am.common.model.InspectLogInfo;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class InspectSchemeExecuteService extends AbstractTmcBizOppService {

	private static final Log logger = LogFactory.getLog(InspectSchemeExecuteService.class);

	@Override
    public List<String> getSelector() {
        // Every field read in process (entry, orgentry and the scheme's inspector) must be listed
        // here so that it is loaded onto the data entities.
        List<String> selector = super.getSelector();
        selector.add("number");
        selector.add("name");
        selector.add("org");
        selector.add("inspector");
        selector.add("entry");
        selector.add("entry.rulename");
        selector.add("entry.usecondition_tag");
        selector.add("entry.statsource");
        selector.add("entry.statcondition_tag");
        selector.add("entry.daterange");
        selector.add("entry.customrange");
        selector.add("entry.lowcount");
        selector.add("entry.upcount");
        selector.add("entry.startcustomrange");
        selector.add("entry.endcustomrange");

        selector.add("orgentry");
        selector.add("orgentry.useorg");
        return selector;
    }
    
    @Override
	public void process(DynamicObject[] dataEntities) throws KDException {
    	for (DynamicObject dataEntity : dataEntities) {
    		// The execute type is read from the operation variables and defaults to "auto" when
    		// the caller does not pass one.
    		String executeType = getOperationVariable().getOrDefault("executetype", "auto");
    		InspectLogHelper logHelper = InspectLogHelper.getInstance();
    		Long pkId = dataEntity.getLong("id");//清查方案Id
    		// A log record is opened before the try block, so a scheme that later fails still has
    		// a record to mark as an error.
    		Long inspectLogId = logHelper.startInspectLog(pkId, executeType);
    		InspectLogInfo logInfo = new InspectLogInfo();
    		logInfo.setInspectLogId(inspectLogId);
    		try {
    			logHelper.setInspectLog(logInfo);
    			// Closed accounts, and accounts whose last inspection date is not before today,
    			// are excluded from every sub-scheme of this scheme.
    			QFilter accBaseFilter = new QFilter("acctstatus", "!=", BankAcctStatusEnum.CLOSED.getValue());
        		accBaseFilter.and("inspectdate", "<", DateUtils.getCurrentDate());   //上次清查日期<当前日期

        		//限制企业组织
        		DynamicObjectCollection orgEntrys = dataEntity.getDynamicObjectCollection("orgentry");
        			// An empty organisation entry leaves the company unrestricted.
        			if(EmptyUtil.isNoEmpty(orgEntrys)) {
        				Set<Object> orgIds = orgEntrys.stream().map(s -> s.getDynamicObject("useorg").getPkValue()).collect(Collectors.toSet());
        				accBaseFilter.and("company", "in", orgIds);
        			}
        		// The scheme's inspector value is used as a field path on the account, and on the
        		// statistics entity through accountbank.
        		String inspector = dataEntity.getString("inspector");//清查人

        		//遍历子方案
        		DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entry");//子方案、明细

        		//构建清查单数据
        		Map<String, Set<Long>> inspectBillMap = new HashMap<>(16);
        		// ruleMap also marks which accounts are already claimed, so an account hit by an
        		// earlier sub-scheme is not reconsidered by later ones.
        		Map<Long, String> ruleMap = new HashMap<>(16); //收集命中账户Id、子方案名称
        		for (DynamicObject entry : entrys) {
        			String useCondition = entry.getString("usecondition_tag");
        			int lowCount = entry.getInt("lowcount");
        			int upCount = entry.getInt("upcount");

        			//1、查询关联应用的账户范围
        			QFilter accFilter = getQfilterByEntity(useCondition, "am_accountbank");
        			//组织、清查人
        			Map<Long, String> accMap = new HashMap<>(16);
        			try (DataSet rows = QueryServiceHelper.queryDataSet("Inspect_Query_Account", "am_accountbank", "id,company.id," + inspector, new QFilter[]{ accBaseFilter,accFilter}, null)) {
        				for (Row row : rows) {
							Long accountId = row.getLong("id");
							// Skipping claimed accounts makes the first matching sub-scheme win.
							if(!ruleMap.containsKey(accountId)) {
								Long companyId = row.getLong("company.id");
								// Accounts without a company are dropped because the bill grouping
								// key needs one.
								if (!EmptyUtil.isEmpty(companyId)) {
									// The value "companyId#inspector" is the same grouping key
									// built from the statistics rows.
									accMap.put(accountId, companyId+"#"+row.get(inspector));
								}
							}
						}
        			}
        			if (accMap.isEmpty()) {//没有满足条件的银行账户
        				continue;
        			}
        			// This copy shrinks as statistics rows arrive, so what remains are accounts
        			// with no records in the window.
        			Set<Long> accountIds = new HashSet<>(accMap.keySet());
        			QFilter accountIdFilter = new QFilter("accountbank", "in", accountIds);
        			//业务日期过滤条件
        			QFilter dateFilter = getBizDateFilterRange(entry);
        			String statCondition = entry.getString("statcondition_tag");
        			String statSource = entry.getString("statsource");
        			if (EmptyUtil.isNoEmpty(statCondition)) {
        				QFilter statFilter = getQfilterByEntity(statCondition, statSource);
        				dateFilter.and(statFilter);
        			}
        			String accInspector = "accountbank." + inspector;
        			String ruleName = entry.getString("rulename");
        			//分组后个数在范围内
        			try (DataSet rows = QueryServiceHelper.queryDataSet("Inspect_Query_Detail", statSource, "id,accountbank.company.id,accountbank.id," + accInspector, new QFilter[]{ accountIdFilter,dateFilter}, null)) {
        				// The grouping yields one row per account, with its record count in the
        				// "count" column.
        				DataSet groupDataSet = rows.groupBy(new String[] {"accountbank.company.id", "accountbank.id", accInspector}).count().finish();
        				for (Row row : groupDataSet) {
        					Long accountBankId = row.getLong("accountbank.id");
        					// The account is removed before the empty-id check, so it is never
        					// treated as a zero-count account.
        					accountIds.remove(accountBankId);
        					if (EmptyUtil.isEmpty(accountBankId)) {
        						continue;
        					}
        					int count = row.getInteger("count");
        					// Both bounds are inclusive. With lowCount 1 and upCount 3, an account
        					// with 3 records is a hit and one with 4 is not.
        					if (count >= lowCount && count <=upCount) {

        						Object companyId = row.get("accountbank.company.id");
        						if (EmptyUtil.isEmpty(companyId)) {
        							continue;
        						}
        						String mapKey = companyId + "#" + row.get(accInspector);
        						Set<Long> billAccountIds = inspectBillMap.getOrDefault(mapKey, new HashSet<>(16));
        						billAccountIds.add(accountBankId);
        						inspectBillMap.put(mapKey, billAccountIds);
        						ruleMap.put(accountBankId,ruleName);
        					}
        				}
        			}
        			// Accounts with no records count as 0. With lowCount 0 and upCount 2 they are
        			// all hits, and with lowCount 1 none of them are.
        			if (!accountIds.isEmpty() && (0 >= lowCount && 0 <= upCount)) {//不存在的账户，分组个数0，在范围内
        				for (Long accountId : accountIds) {
							String mapKey = accMap.get(accountId);
							Set<Long> billAccountIds = inspectBillMap.getOrDefault(mapKey, new HashSet<>(16));
							billAccountIds.add(accountId);
							inspectBillMap.put(mapKey, billAccountIds);
							ruleMap.put(accountId,ruleName);
						}
        			}

        		}
        		// The account count is the number of distinct hit accounts, and the bill count is
        		// the number of company and inspector groups.
        		logInfo.setAccountCount(ruleMap.size());
        		logInfo.setInspectBillCount(inspectBillMap.size());
        		createInspectBill(pkId, logHelper, logInfo, inspectBillMap, ruleMap);
				logHelper.finishInspectLog();

    		} catch( Exception e){
    			logger.error("InspectSchemeExecuteService process error:", e);
				logHelper.errorInspectLog(RequestContext.get().getTraceId(), ExceptionUtils.getExceptionStackTraceMessage(e));
			} finally {
				logHelper.removeInspectLog();
			}
    	}
	}
    
    //业务日期过滤条件构建
    private QFilter getBizDateFilterRange(DynamicObject entry){
		String dateRange = entry.getString("daterange");
		// A non-custom range runs from the enum's number of months before today up to today.
		if (!InspectDateRangeEnum.CUSTOM.getValue().equals(dateRange)) {//非自定义业务日期
			Date currentDate = DateUtils.getCurrentDate();
			QFilter dateFilter = new QFilter("bizdate", ">=", DateUtils.getLastMonth(currentDate, InspectDateRangeEnum.getLastMonth(dateRange)));
			dateFilter.and("bizdate", "<=", currentDate);
			return dateFilter;
		}
		// A custom range uses the entry's start and end dates, both inclusive.
		QFilter dateFilter = new QFilter("bizdate", ">=", entry.getDate("startcustomrange"));
		dateFilter.and("bizdate", "<=", entry.getDate("endcustomrange"));
		return dateFilter;
	}
    //按条件配置构建实体过滤条件，无条件时返回恒真条件
    private QFilter getQfilterByEntity(String condition, String entity){
    	// The condition is JSON for a CRCondition and is compiled against the given entity's
    	// metadata.
    	if (StringUtils.isNotBlank(condition)) {
    		CRCondition conditionObj = SerializationUtils.fromJsonString(condition, CRCondition.class);
    		FilterCondition filterCondition = conditionObj.getFilterCondition();
    		MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
			FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, filterCondition);
			filterBuilder.buildFilter();
			return filterBuilder.getQFilter();
    	}
    	// With no condition, the filter matches every row, so it can be combined with the other
    	// filters unchanged.
    	return QFilter.of("1=1");
    }
    //批量生成清查单+分录
    private void createInspectBill(Long pkId, InspectLogHelper logHelper, InspectLogInfo logInfo,Map<String, Set<Long>> inspectBillMap, Map<Long, String> ruleMap) {
		List<DynamicObject> inspectBills = new ArrayList<>(10);
		// One id is generated per map entry, and i walks through them in iteration order.
		long[] ids = DBServiceHelper.genLongIds("t_am_inspectbill", inspectBillMap.size());
		int i = 0;
		for (Map.Entry<String, Set<Long>> entry : inspectBillMap.entrySet()) {
			String key = entry.getKey();
			// The key is split back into the company id and the inspector id that were joined with
			// "#" in process.
			String[] split = key.split("#");
			Long orgId = Long.parseLong(split[0]);
			Long inspector = Long.parseLong(split[1]);
			Set<Long> accountIds = entry.getValue();
			DynamicObject inspectBill = BusinessDataServiceHelper.newDynamicObject("am_inspectbill");
			long id = ids[i];
			Date curTime = new Date();
			inspectBill.set("id", id);
			inspectBill.set("inspectscheme",pkId);
			inspectBill.set("inspectdate", curTime);
			inspectBill.set("org", orgId);
			if (EmptyUtil.isNoEmpty(inspector)) {
				// The inspector id is loaded as a bos_user and stored in the multi-valued
				// inspector field.
				DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(inspector, "bos_user");
				if (EmptyUtil.isNoEmpty(user)) {
					DynamicObjectCollection multiPropValue = TmcDataServiceHelper.generateMultiPropValue(inspectBill,
							"inspector", new DynamicObject[]{user});
					inspectBill.set("inspector", multiPropValue);
				}
			}
			inspectBill.set("billstatus", BillStatusEnum.SAVE.getValue());
			inspectBill.set("creator", RequestContext.get().getCurrUserId());
			inspectBill.set("createtime", curTime);
			// The code rule is resolved after the other bill fields are set, since the bill object
			// is passed to both code-rule calls.
			CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("am_inspectbill", inspectBill, null);
			String billNo = CodeRuleServiceHelper.getNumber(codeRule, inspectBill);
			inspectBill.set("billno", billNo);
			DynamicObjectCollection entrys = inspectBill.getDynamicObjectCollection("entry");//银行账户分录
			for (Long accountId : accountIds) {
				DynamicObject newEntry = entrys.addNew();
				newEntry.set("account", accountId);
				newEntry.set("rulename", ruleMap.get(accountId));
			}
			inspectBills.add(inspectBill);
			// The shared logInfo is updated with this bill's id and number before each detail-log
			// call.
			logInfo.setInspectBillId(id);
			logInfo.setInspectBillNo(billNo);
			logHelper.createInspectBillDetailLog();
			i++;
		}
		// All bills are saved together in one call after the loop, so every detail log entry is
		// written before any bill is persisted.
		SaveServiceHelper.save(inspectBills.toArray(new DynamicObject[0]));
	}
}
