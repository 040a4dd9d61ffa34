/*
 * Validates a bank account strategy before it is saved. It checks that the name is unique within
 * the same isinnerstrategy group. When the account payment limit is on, it checks each limit way
 * row, and it compares the personal and corporate targets of those rows with the bill strategies
 * in limitentry. It also checks the limit strategy flags and the minimum retained amount. Every
 * failed rule adds its own message, so one save can report several problems.
 */
package kd.tmc.am.business.validate.strategy;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.am.common.enums.LimitBusinessObjectEnum;
import kd.tmc.am.common.enums.LimitWayEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
* 银行账户策略保存校验器
*/
public class BankAcctStrategySaveValidator extends AbstractTmcBizOppValidator{
    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : extendedDataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            // 1.校验名称是否重复
            String name = entity.getString("name");
            boolean isInnerStrategy = entity.getBoolean("isinnerstrategy");
            Long pkValue = entity.getLong("id");
            // The name is matched only among strategies with the same isinnerstrategy value, so an
            // inner strategy and a non-inner strategy may share a name.
            DynamicObject[] datas = TmcDataServiceHelper.load("am_strategy", "id", new QFilter[]{new QFilter("name", "=", name), new QFilter("isinnerstrategy", "=", isInnerStrategy)});
            // For a new record, any match is a duplicate. For an existing record, the first loaded row
            // is a duplicate only when its id differs from this record's id, so re-saving under an
            // unchanged name passes.
            if ((EmptyUtil.isEmpty(pkValue) && EmptyUtil.isNoEmpty(datas))
                    || (EmptyUtil.isNoEmpty(pkValue) && datas.length > 0 && datas[0].getLong("id") != pkValue)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("%s：“名称”已存在。", "BankAcctStrategySaveValidator_0", "tmc-am-business", entity.getString("number")));
            }
            boolean isPayLimit = (Boolean)entity.get("ispaylimit");
            if (isPayLimit) {
                // 开启账户支付限额时，校验限定方式
                DynamicObjectCollection limitWayEntry = entity.getDynamicObjectCollection("limitwayentry");
                // With the payment limit on, an empty limit way table is an error, and the per-row
                // checks below are skipped.
                if (limitWayEntry.size() == 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("“开启账户支付限额”开启时，请维护对应的限定方式。", "BankAcctStrategySaveValidator_1", "tmc-am-business", new Object[0]));
                } else {
                // Gathers the targets, personal or corporate, that the limit way rows cover. It is
                // compared with the bill strategies further down.
                Set<String> limitBusinessSet = new HashSet<>(limitWayEntry.size());
                for (DynamicObject entry : limitWayEntry) {
                    // 单笔限额时限定金额必录；非单笔限额时限定金额或限定笔数至少维护一项
                    String limitWay = entry.getString("limitway");
                    BigDecimal limitAmount = entry.getBigDecimal("limitamount");
                    // A value compared by compareTo counts 0.00 as zero. A SINGLE row therefore fails
                    // with amount 0.00, while any other way passes if either the amount or the count
                    // is non-zero.
                    if (LimitWayEnum.SINGLE.getValue().equals(limitWay)) {
                        if (BigDecimal.ZERO.compareTo(limitAmount) == 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("限定方式为“单笔限额”时，“限定金额”必录。", "BankAcctStrategySaveValidator_6", "tmc-am-business"));
                        }
                    } else {
                        int limitCount = entry.getInt("limitcount");
                        if (BigDecimal.ZERO.compareTo(limitAmount) == 0 && limitCount == 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("限定方式为“非单笔限额”时，“限定金额”或“限定笔数”至少需维护一项。", "BankAcctStrategySaveValidator_7", "tmc-am-business"));
                        }
                    }
                    // 汇总限定方式中的限定对象（对私/对公）
                    Boolean limitPersonal = entry.getBoolean("limitpersonal");
                    // Each row adds exactly one target: personal when limitpersonal is true, otherwise
                    // corporate.
                    if(limitPersonal) {
                    	limitBusinessSet.add(LimitBusinessObjectEnum.PERSONAL.getValue());
                    }else {
                    	limitBusinessSet.add(LimitBusinessObjectEnum.CORPORATE.getValue());
                    }
                }
            
                // Each bill strategy removes the target it covers. Example: if the limit ways cover
                // both personal and corporate but every bill strategy is personal, corporate is left
                // over.
                DynamicObjectCollection limitEntry = entity.getDynamicObjectCollection("limitentry");
                if(EmptyUtil.isNoEmpty(limitEntry)) {
                	 for (DynamicObject entry : limitEntry) {
                         Boolean limitPersonal = entry.getDynamicObject("limitbillstrategy").getBoolean("limitpersonal");
                         if(limitPersonal) {
                        	 limitBusinessSet.remove(LimitBusinessObjectEnum.PERSONAL.getValue());
                         }else {
                        	 limitBusinessSet.remove(LimitBusinessObjectEnum.CORPORATE.getValue());
                         }
                     }
            	
                	 // Targets that are left over are reported at warning level rather than as an
                	 // error. This comparison runs only when limitentry has rows.
                	 if(!limitBusinessSet.isEmpty()) {
                		 // 限定方式的“限定对私”与业务单据控制点的“限定对私”未匹配，请检查。
                		 this.addMessage(dataEntity, ResManager.loadKDString("限定方式的“限定对私”与业务单据控制点的“限定对私”未匹配，请检查。", "BankAcctStrategySaveValidator_8", "tmc-am-business", new Object[0]), ErrorLevel.Warning);
                	 }
                }
                }
            
            }
            // Turning on the limit strategy needs at least one of the payment limit or the balance
            // limit.
            if ((Boolean)entity.get("islimitstrgy") && !(Boolean)entity.get("ispaylimit") && !(Boolean)entity.get("isballimit")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，请先设置“限额策略”。", "BankAcctStrategySaveValidator_2", "tmc-am-business", new Object[0]));
            }
            // With the balance limit on, a zero minimum retained amount, including 0.00, is an error.
            if ((Boolean)entity.get("isballimit") && BigDecimal.ZERO.compareTo((BigDecimal)entity.get("miniacctlimit")) == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("保存失败，“最低留存金额”必录。", "BankAcctStrategySaveValidator_3", "tmc-am-business", new Object[0]));
            }
        }
    }
}
