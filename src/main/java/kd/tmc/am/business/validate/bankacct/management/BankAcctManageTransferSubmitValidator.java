/*
 * Checks a bank account management-rights transfer bill on submit. The referenced accounts are
 * loaded in one batch as bd_accountbanks and indexed by primary key. Each bill that has a target
 * organization is then checked in two ways. First, a basic deposit account may not move to a
 * target that already holds one, if the target's parameter asks for a single basic account.
 * Second, the origin and target organizations' periods must be compatible.
 */
package kd.tmc.am.business.validate.bankacct.management;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.am.common.helper.AmParameterHelper;
import kd.tmc.am.common.helper.BankAcctHelper;
import kd.tmc.am.common.helper.BankAcctManageHelp;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.AcctStyleEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行账户管理权转让单提交校验器
 */
public class BankAcctManageTransferSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * The returned list holds only the three bill fields read in validate: the account, the target
     * organization and the origin organization.
     */
    @Override
    public List<String> getSelector() {
        super.getSelector();

        List<String> sic= new ArrayList<>();
        //银行账户
        sic.add("accountbank");
        //被转让组织 targetorg
        sic.add("targetorg");

        //转让组织 originorg
        sic.add("originorg");

        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Gathers the distinct account ids so all accounts are fetched in a single load instead of
        // one per bill.
        Set<Object> accountIdSet = Arrays.stream(dataEntities).map(data -> data.getDataEntity().getDynamicObject("accountbank").getPkValue()).collect(Collectors.toSet());
        DynamicObject[] accounts = BusinessDataServiceHelper.load(accountIdSet.toArray(), MetadataServiceHelper.getDataEntityType("bd_accountbanks"));
        // The merge function keeps the first entry, so a repeated key cannot make toMap throw.
        Map<Object, DynamicObject> idAndAccountMap = Arrays.stream(accounts).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity(), (a, b) -> a));

        for (ExtendedDataEntity data : dataEntities){
            DynamicObject transferInfo = data.getDataEntity();
            DynamicObject dataAccount = transferInfo.getDynamicObject("accountbank");
            DynamicObject targetOrg = transferInfo.getDynamicObject("targetorg");
            //目标组织校验
                //被转让组织 存在一个基本存款账户校验
            if(!EmptyUtil.isEmpty(targetOrg)){
                DynamicObject account = idAndAccountMap.get(dataAccount.getPkValue());
                String acctStyle = account.getString("acctstyle");
                //账户类型为基本存款时，被转让组织存在基本存款账户提交时校验
                if(StringUtils.equals(acctStyle,AcctStyleEnum.BASIC.getValue()) && AmParameterHelper.getAppBoolParameter(targetOrg.getLong("id"),"ischeckonebasic")
                        && BankAcctHelper.isExistBasicAccount(targetOrg.getLong("id"),dataAccount.getLong("id"))){
                    addErrorMessage(data, ResManager.loadKDString("目标管理权组织已存在一个“基本存款账户”，请确认。", "BankAcctManageTransferSubmitValidator_01", "tmc-am-business", new Object[0]));
                }

                //转让组织
                DynamicObject originOrg = transferInfo.getDynamicObject("originorg");
                // The helper returns a message when the periods do not line up; an empty result
                // means the bill passes this check.
                String msg = BankAcctManageHelp.comparePeriod(originOrg,targetOrg,dataAccount.getString("number"));
                //转让组织与目标组织的期间比较不通过时提示
                if(EmptyUtil.isNotEmpty(msg)){
                    addErrorMessage(data, msg);
                }
            }

        }
    }
}
