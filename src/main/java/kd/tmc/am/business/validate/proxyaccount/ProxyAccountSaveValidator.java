/*
 * Checks proxy inquiry account records before they are saved. preparePropertys adds the two proxy
 * account fields to the properties loaded for each entity, so that validate can read them. For
 * every entity that has a bank account, validate queries for another enabled record with the same
 * bank account and currency, and it requires at least one of the two proxy accounts.
 */
package kd.tmc.am.business.validate.proxyaccount;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.resource.AmBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 代理查询账户保存校验
 */
public class ProxyAccountSaveValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("proxyinquiryaccount");
        fields.add("payaccount");
        return fields;
    }

    @Override
    public void validate() {

        // Each entity is checked on its own and can collect several error messages, because no
        // check stops the loop.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject object = dataEntity.getDataEntity();

            // When bankacct is empty, none of the checks below run for that entity, including the
            // check for a missing proxy account.
            DynamicObject bankAcctObj = object.getDynamicObject("bankacct");
            // 本方银行账号
            if (bankAcctObj != null) {
                long bankAcctId = (long) bankAcctObj.getPkValue();
                String bankAcctNumber = bankAcctObj.getString("bankaccountnumber");
                DynamicObject currencyObj = object.getDynamicObject("currency");
                long currencyId = (long) currencyObj.getPkValue();
                String curName = currencyObj.getString("name");

                QFilter qFilter = new QFilter("enable", "=", "1");
                qFilter.and("bankacct", "=", bankAcctId);
                qFilter.and("currency", "=", currencyId);
                // Excluding the entity's own id stops a re-save of an existing enabled record from
                // matching itself as a duplicate.
                qFilter.and("id", "!=", object.getPkValue());

                // Only ids are fetched because just the row count matters. Any row means another
                // enabled record already holds this bank account and currency pair.
                DynamicObjectCollection resultDt = QueryServiceHelper.query("am_proxyinquiryaccount", "id", qFilter.toArray(), null);
                if (resultDt.size() > 0) {
                    // 本单位银行账号+币种已存在可用数据，不允许重复维护
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s + %2$s 已存在可用代理查询账号，请勿重复维护。", "ProxyAccountSaveValidator_0", "tmc-am-business", new Object[0]), bankAcctNumber, curName));
                }

                // 校验下是否代理扣款账户、代理查询账户都没选择
                String queryAccount = object.getString("proxyinquiryaccount");
                String payAccount = object.getString("payaccount");
                // An error is raised only when both fields are empty, so filling either one is
                // enough.
                if (EmptyUtil.isEmpty(queryAccount) && EmptyUtil.isEmpty(payAccount)) {
                    this.addErrorMessage(dataEntity, new AmBizResource().getMustInputProxyRowInfo());
                }
            }
        }
    }
}
