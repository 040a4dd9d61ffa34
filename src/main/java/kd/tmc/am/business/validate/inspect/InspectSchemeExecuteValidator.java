/*
 * Refuses to run an inspection scheme whose enable field holds the disabled value, adding a
 * message with the scheme's name. The selector adds enable and name so both are loaded.
 */
package kd.tmc.am.business.validate.inspect;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BaseEnableEnum;

/**
 * @Description: 账户巡检方案执行校验
 */
public class InspectSchemeExecuteValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("enable");
        sic.add("name");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject info = data.getDataEntity();
            String enable = info.getString("enable");
            // Any other value, including an empty one, passes because only an exact match with the
            // disabled value is flagged.
            if (BaseEnableEnum.DISABLE.getValue().equals(enable)) {
                this.addMessage(data, ResManager.loadKDString("巡检方案“%s”已禁用，使用状态为“可用”的方案才能执行。", "AM-E-224026", "tmc-am-business", info.getString("name")));
            }
        }
    }
}
