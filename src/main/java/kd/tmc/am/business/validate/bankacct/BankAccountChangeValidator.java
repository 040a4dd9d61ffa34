/*
 * Checks bank accounts before a change operation runs, first across the whole batch and then one
 * account at a time. The batch rules come first: all rows must share one owning company, and
 * several rows are allowed only when that company has parameter AM003 enabled. Account
 * classifications may not be mixed either. Each account then goes through pending-application,
 * authorization, status, basic-account and pending-transfer checks. Most failures throw and stop
 * the whole operation; only the transfer check records a row error and lets the loop go on.
 */
package kd.tmc.am.business.validate.bankacct;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.am.common.errorcode.BankAcctErrorCode;
import kd.tmc.am.common.exception.AmException;
import kd.tmc.am.common.helper.AmParameterHelper;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.am.common.resource.BankAcctBizResource;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.enums.TmcParamEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * @Description 银行账户变更-操作校验器
 */
public class BankAccountChangeValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list with every field that validate reads from the entities.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("createorg");
        selector.add("company");
        selector.add("acctstatus");
        selector.add("finorgtype");
        selector.add("acctstyle");
        selector.add("bankaccountnumber");
        selector.add("acctclassify");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        // Groups rows by company id so the batch rules below can count distinct companies and rows
        // per company.
        Map<Long, List<ExtendedDataEntity>> companyMaps = Arrays.stream(
                dataEntities).collect(Collectors.groupingBy(o -> o.getDataEntity().
                getDynamicObject("company").getLong("id")));

        if (companyMaps.size() > 1) {
            // 当选择了多个归属组织时,无法使用批量变更进行操作
            throw new AmException(new BankAcctErrorCode().NOT_SUPPORT_BATCH());
        }

        // After the check above at most one entry remains, so this loop runs once, or not at all
        // for an empty input. Example: two rows of the same company with AM003 off throw an error
        // naming the first row's account number and company name.
        for (Map.Entry<Long, List<ExtendedDataEntity>> companyMap : companyMaps.entrySet()) {
            // 获取对应组织下的变更是否启用了申请流程的参数
            boolean isChangeApplyParam = AmParameterHelper.getAppBoolParameter(companyMap.getKey(), TmcParamEnum.AM003.getValue());
            if (!isChangeApplyParam && companyMap.getValue().size() > 1) {
                // 未启用申请流程时，批量变更时不能选择多条归属组织相同的数据进行操作
                throw new AmException(new BankAcctErrorCode().BATCH_COMPANY_NO_PARAM(
                        companyMap.getValue().get(0).getDataEntity().getString("bankaccountnumber"),
                        companyMap.getValue().get(0).getDataEntity().getDynamicObject("company").getString("name")));
            }
        }

        // Collectors.groupingBy throws NullPointerException on a null key, so every row needs an
        // acctclassify value.
        Map<Object, List<DynamicObject>> acctClassifyMap = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity).collect(Collectors.groupingBy(o -> o.getString("acctclassify")));

        // Rejects the batch when rows carry more than one classification, or when more than one
        // row is classified "I". A single "I" row passes, and so does any number of rows that
        // share one other value.
        if (acctClassifyMap.size() > 1 || (acctClassifyMap.get("I") != null && acctClassifyMap.get("I").size() > 1)) {
            throw new KDBizException(ResManager.loadKDString("内部账户不支持批量变更。", "BankAccountChangeValidator_3", "tmc-am-business", new Object[0]));
        }

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject bankAcct = extendedDataEntity.getDataEntity();
            // 归属组织是否启用了变更申请流程
            boolean isChangeApply = AmParameterHelper.getAppBoolParameter(bankAcct.getDynamicObject("company").getLong("id"), TmcParamEnum.AM003.getValue());
            // Matches change applications for this account whose status is neither audited nor
            // "E". The query always runs, but a match only fails when the company has AM003
            // enabled.
            QFilter[] filters = new QFilter[] {
                    // 查询在途的变更申请单
                    new QFilter("accountbank", "=", bankAcct.getPkValue()),
                    new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()),
                    new QFilter("billstatus", "!=", "E"),
            };
            boolean isExists = QueryServiceHelper.exists("am_changeapply", filters);
            if (isChangeApply && isExists) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s：该账户已存在在途变更单据", "BankAccountChangeValidator_0", "tmc-am-business", new Object[0]), bankAcct.getString("bankaccountnumber")));
            }

            // Fetches the org ids the current user is authorized for in the AM app and this entity
            // type; the account's creating org must be among them.
            List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()),
                    TmcAppEnum.AM.getId(), bankAcct.getDataEntityType().getName(),
                    "47150e89000000ac");
            if (!authOrgIds.contains(bankAcct.getDynamicObject("createorg").getLong("id"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s：使用权组织无权限对分配的账户做变更操作。", "BankAccountChangeValidator_1", "tmc-am-business", new Object[0]),
                        bankAcct.getString("bankaccountnumber")));
            }

            String acctStatus = bankAcct.getString("acctstatus");
            // Accounts in freeze, closing or closed status cannot be changed; any other status,
            // including null, passes.
            if ("freeze".equals(acctStatus) || "closed".equals(acctStatus) || "closing".equals(acctStatus)) {
                throw new KDBizException(String.format(ResManager.loadKDString("%1$s：冻结、销户中、已销户状态的银行账户无法发起变更申请", "BankAccountChangeValidator_2", "tmc-am-business", new Object[0]),
                        bankAcct.getString("bankaccountnumber")));
            }
            String acctStyle = bankAcct.getString("acctstyle");
            // When the company has ischeckonebasic enabled, a basic-style account is rejected if
            // BankAcctHelper reports an existing basic account for its company and id.
            boolean isExistBasicAccount = BankAcctHelper.isExistBasicAccount(bankAcct.getDynamicObject("company").getLong("id"), bankAcct.getLong("id"));
            boolean isCheckOneBasic = AmParameterHelper.getAppBoolParameter(bankAcct.getDynamicObject("company").getLong("id"), "ischeckonebasic");
            if (isCheckOneBasic && "basic".equals(acctStyle) && isExistBasicAccount) {
                throw new KDBizException(new BankAcctBizResource().getExistBasicAccount());
            }
            // Unlike the checks above, this adds an error to the row instead of throwing, so the
            // remaining accounts are still checked.
            if (BankAcctHelper.existUnAuditAccountManageTransfer(bankAcct.getPkValue())) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("银行账户“%s”存在在途的管理权转让单，不允许操作“变更”。", "BankAccountChangeValidator_01", "tmc-am-business", bankAcct.getString("bankaccountnumber")));
            }
        }
    }
}
