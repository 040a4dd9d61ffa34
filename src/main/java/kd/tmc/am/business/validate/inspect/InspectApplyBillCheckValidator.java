/*
 * Rejects a bill not yet saved when its bank account already has an in-flight close-account bill
 * or change application. validate checks each entity against the close bill first and the change
 * application second.
 */
package kd.tmc.am.business.validate.inspect;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.am.common.helper.InspectBillHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description: 检查账户是否已有下游单据存在
 */
public class InspectApplyBillCheckValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds "accountbank" to the parent's field list so the account is loaded before validate
        // reads it.
        List<String> sic = super.getSelector();
        sic.add("accountbank");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject bankAcct = (DynamicObject) bill.get("accountbank");
            // Only entities not loaded from the database are checked, so re-saving an existing
            // bill skips both lookups.
            boolean isExist = bill.getDataEntityState().getFromDatabase();//true表示已存在的，false不存在的
            if (!isExist) {
                //检查中的单据实体编码
                String currEntity = bill.getDynamicObjectType().getName();

                //检查销户申请单
                String closeBillNo = InspectBillHelper.checkExistApplyBill(currEntity, bill.getPkValue(), bankAcct, "am_acctclosebill");
                // A non-null result is the number of the existing close bill, which is put into
                // the error.
                if (null != closeBillNo) {
                    this.addErrorMessage(data, ResManager.loadKDString("该账户已存在在途的销户申请单据：%s。", "AM-E-287216", "tmc-am-business", closeBillNo));
                    // Once a close bill is found, the change-application lookup is skipped, so an
                    // entity gets at most one of the two errors.
                    continue;
                }

                //检查变更申请单
                String changeBillNo = InspectBillHelper.checkExistApplyBill(currEntity, bill.getPkValue(), bankAcct, "am_changeapply");
                if (null != changeBillNo) {
                    this.addErrorMessage(data, ResManager.loadKDString("该账户已存在在途的变更申请单据：%s。", "AM-E-403568", "tmc-am-business", changeBillNo));
                }
            }
        }

    }
}
