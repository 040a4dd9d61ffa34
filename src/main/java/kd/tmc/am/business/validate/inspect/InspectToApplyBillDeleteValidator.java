/*
 * Blocks deleting a bill that was generated from an am_inspectbill, unless the operation's
 * JUMP_DELETE_VALIDATE option turns the check off. The selector loads srcbilltype, the only field
 * tested.
 */
package kd.tmc.am.business.validate.inspect;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description: 上游是账户巡检处理单，不允许在下游删除而需要通过上游去删除
 */
public class InspectToApplyBillDeleteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("srcbilltype");
        return sic;
    }

    /**
     * 允许跳过此校验入口：操作选项 JUMP_DELETE_VALIDATE 不为 "false" 时跳过
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The default "false" applies when the option is not set, so the check runs unless the
        // caller passes another value.
        String  jumpValidate = this.getOption().getVariableValue("JUMP_DELETE_VALIDATE", "false");
        // Any value other than the exact string "false", such as "true" or "False", skips every
        // entity.
        if ("false".equals(jumpValidate)) {
            for (ExtendedDataEntity data : dataEntity) {
                DynamicObject info = data.getDataEntity();
                String srcBillType = info.getString("srcbilltype");
                if ("am_inspectbill".equals(srcBillType)) {
                    // The message names the bill type by its localized display name rather than by
                    // a stored field.
                    String billName = info.getDynamicObjectType().getDisplayName().getLocaleValue();
                    this.addMessage(data, ResManager.loadKDString("账户巡检处理单下推生成的“%s”，不允许删除，请通过上游单据变更处理。",
                            "AM-E-602074", "tmc-am-business", billName));
                }
            }
        }
    }
}
