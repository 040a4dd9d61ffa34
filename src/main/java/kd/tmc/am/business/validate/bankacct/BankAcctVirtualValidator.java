/*
 * Checks the virtual-account entries of each bank account when it is saved. An entry with no
 * virtual account number is rejected. A repeated virtual account and open bank pair inside the
 * same document is rejected. Any other entry is then looked up in am_accountbank for a non-closed
 * account that already carries the same virtual account. preparePropertys must list every entry
 * field read in validate so that those fields are loaded before validate runs.
 */
package kd.tmc.am.business.validate.bankacct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @描述 保存校验：通过关联虚拟账号与开户行判断虚拟账号是否已被关联
 * */
public class BankAcctVirtualValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the entry collection and the entry fields that validate reads (seq, virtual account,
     * open bank and linked bank account) to the inherited load list.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> selector = super.preparePropertys();
        selector.add("virtualentity");
        selector.add("virtualentity.seq");
        selector.add("virtualentity.virtualaccount");
        selector.add("virtualentity.openbank");
        selector.add("virtualentity.virtualbankaccount");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        String entityKey = getEntityKey();
        //按银行账户逐单校验
        for (ExtendedDataEntity bankAcctEntity : dataEntity) {
            // Keyed by virtual account plus open bank id, or null when no bank is set, and rebuilt
            // for every account, so it only catches repeats inside one document. For example, rows
            // ("A",5) and ("A",5) clash, but ("A",5) and ("A",6) do not.
            Set<Pair<String,Long>> existEntry = new HashSet<>(16);//已经过的数据
            DynamicObject bankAcct = bankAcctEntity.getDataEntity();

            // Excluded from the database lookup so the account being saved never matches itself.
            Long checkBankAcctId = bankAcct.getLong("id");
            DynamicObjectCollection virtualEntity = bankAcct.getDynamicObjectCollection("virtualentity");

            // The non-empty virtual accounts seen so far in this document, whatever their bank; the
            // rows of one virtual account are counted in it.
            List<String> existVirtualAccount = new ArrayList<>(10);//已过的虚拟账号


            for (DynamicObject virtualEntry : virtualEntity) {
                int seq = virtualEntry.getInt("seq");
                String virtualAccount = virtualEntry.getString("virtualaccount");
                //1-1.判断虚拟账号是否为空
                if (EmptyUtil.isEmpty(virtualAccount)) {
                    String errorMsg = String.format(ResManager.loadKDString("第%s行，“关联虚拟账号”为空。", "BankAcctVirtualValidator_01", "tmc-am-business", new Object[0]), seq);
                    addErrorMessage(bankAcctEntity, errorMsg);
                    // An empty entry skips every later check and is added to neither collection.
                    continue;
                }
                //1-2重复校验-校验前在前面添加
                existVirtualAccount.add(virtualAccount);
                DynamicObject openBank = virtualEntry.getDynamicObject("openbank");
                Pair<String, Long> entryKey = Pair.of(virtualAccount, EmptyUtil.isEmpty(openBank)?null:openBank.getLong("id"));
                if (existEntry.contains(entryKey)){
                    String errorMsg = String.format(ResManager.loadKDString("虚拟账号“%1$s-%2$s”存在多条记录，请检查修改。", "BankAcctVirtualValidator_02", "tmc-am-business", new Object[0]),
                            virtualAccount, EmptyUtil.isEmpty(openBank)?"":openBank.getString("name"));
                    addErrorMessage(bankAcctEntity,errorMsg );
                    // A repeated pair is reported once for each repeat and never reaches the
                    // database query.
                    continue;
                }else {
                    existEntry.add(entryKey);
                }
                //2.既有账号校验，同一家开户行的虚拟账号必须唯一


                //变更申请单取分录中虚拟账号对应的银行账户
                if ("am_changeapply".equals(entityKey)) {
                    // On a change application each entry names its own bank account, so the id
                    // excluded from the query is taken from the row.
                    checkBankAcctId = virtualEntry.getDynamicObject("virtualbankaccount").getLong("id");
                }
                // Counts as a conflict only if some other account that is not closed has the same
                // virtual account in any of its entries.
                QFilter filter = new QFilter("acctstatus", "!=", "closed");
                filter.and("id","!=",checkBankAcctId).and("virtualentity.virtualaccount", "=", virtualAccount);

                //开户行不为空时，按虚拟账号与开户行组合判断唯一
                if (EmptyUtil.isNoEmpty(openBank)) {
                    // With a bank set, a conflict requires the same virtual account under the same
                    // open bank, and queryOne returns a matching row whose account number is
                    // quoted in the message.
                    filter.and("virtualentity.openbank", "=", openBank.getPkValue());
                    DynamicObject existAcct = QueryServiceHelper.queryOne("am_accountbank", "bankaccountnumber", new QFilter[]{filter});
                    if (EmptyUtil.isNoEmpty(existAcct)) {
                        String errorMsg = String.format(ResManager.loadKDString("第%1$s行，虚拟账号“%2$s”已被银行账号“%3$s”关联，请检查修改。", "BankAcctVirtualValidator_03", "tmc-am-business", new Object[0]),
                                seq, virtualAccount, existAcct.getString("bankaccountnumber"));
                        addErrorMessage(bankAcctEntity,errorMsg);
                    }
                }else {
                    //当同一条虚拟账号多于1条时，必须提示用户填写开户行
                    if (Collections.frequency(existVirtualAccount, virtualAccount)>1){
                        String errorMsg = String.format(ResManager.loadKDString("第%1$s行，虚拟账号“%2$s”已被关联，建议填写开户行，系统通过“关联虚拟账号”与“开户行”组合判断唯一性。", "BankAcctVirtualValidator_04", "tmc-am-business", new Object[0]),
                                seq, virtualAccount);
                        addErrorMessage(bankAcctEntity,errorMsg);
                        continue;
                    }else {//只有一条虚拟账号时，开户行为空，那么虚拟账号必须唯一
                        // As the first row of its virtual account, the virtual account alone must not appear
                        // on any other non-closed account.
                        DynamicObject existAcct = QueryServiceHelper.queryOne("am_accountbank", "bankaccountnumber", new QFilter[]{filter});
                        if (EmptyUtil.isNoEmpty(existAcct)) {
                            String errorMsg = String.format(ResManager.loadKDString("第%1$s行，虚拟账号“%2$s”已被关联，建议填写开户行，系统通过“关联虚拟账号”与“开户行”组合判断唯一性。", "BankAcctVirtualValidator_04", "tmc-am-business", new Object[0]),
                                    seq, virtualAccount);
                            addErrorMessage(bankAcctEntity,errorMsg );
                        }
                    }

                }
            }
        }
    }
}
