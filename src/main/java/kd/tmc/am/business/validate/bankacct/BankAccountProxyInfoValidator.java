/*
 * Checks the proxy-inquiry entry of bank accounts whose bank interface is set and whose bebankfunc
 * includes the PROXYINQUIRY value. For such an account the proxyentry collection must not be
 * empty. Each row with a currency must also have a query or pay account. Every failure adds a
 * row-level error instead of throwing, so all entities are checked.
 */
package kd.tmc.am.business.validate.bankacct;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 银行账户代理查询信息-操作校验器
 */
public class BankAccountProxyInfoValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds issetbankinterface, bebankfunc and the proxyentry fields that validate reads.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("issetbankinterface");
        selector.add("bebankfunc");
        selector.add("proxyentry");
        selector.add("proxyentry.p_currency");
        selector.add("proxyentry.p_queryaccount");
        selector.add("proxyentry.p_payaccount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {

        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dataInfo = dataEntity.getDataEntity();
            boolean isSetBankInterface  = dataInfo.getBoolean("issetbankinterface");
            String bebankFunc = dataInfo.getString("bebankfunc");
            // bebankfunc is tested with contains, so the value only has to appear somewhere in the
            // string. Accounts that fail any of the three conditions are skipped entirely.
            if (isSetBankInterface && EmptyUtil.isNoEmpty(bebankFunc)
                    && bebankFunc.contains(BankFuncEnum.PROXYINQUIRY.getValue())){
                DynamicObjectCollection proxyEntry = dataInfo.getDynamicObjectCollection("proxyentry");
                if(EmptyUtil.isNoEmpty(proxyEntry)){
                    for (DynamicObject row : proxyEntry) {
                        DynamicObject p_currency = row.getDynamicObject("p_currency");
                        String p_queryaccount = row.getString("p_queryaccount");
                        String p_payaccount = row.getString("p_payaccount");
                        // Rows without a currency are ignored. One error is added per offending
                        // row, so a single account can collect several messages.
                        if (EmptyUtil.isNoEmpty(p_currency)&&EmptyUtil.isEmpty(p_queryaccount)
                                && EmptyUtil.isEmpty(p_payaccount)){
                            addErrorMessage(dataEntity,new AmBizResource().getMustInputProxyRowInfo());
                        }
                    }
                }else {
                    addErrorMessage(dataEntity,new AmBizResource().getMustInputProxyEntry());
                }
            }
        }
    }
}
