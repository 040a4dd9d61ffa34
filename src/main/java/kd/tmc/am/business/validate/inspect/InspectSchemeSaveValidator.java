/*
 * Checks on save that each inspection-rule row has a lower transaction-count bound no greater than
 * its upper bound, giving one message per offending row.
 */
package kd.tmc.am.business.validate.inspect;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description: 账户巡检方案保存校验
 */
public class InspectSchemeSaveValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("id");
        sic.add("name");
        sic.add("entry");
        sic.add("entry.lowcount");
        sic.add("entry.upcount");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject info = data.getDataEntity();
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entry");
            // An index loop is used so the row number can appear in the message. It is 1-based, so
            // the third row (i = 2) is reported as row 3.
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                int lowCount = entry.getInt("lowcount");
                int upCount = entry.getInt("upcount");
                // Equal bounds pass. For example, lowcount 5 with upcount 5 is accepted, while 6
                // with 5 is flagged.
                if (lowCount > upCount) {
                    this.addMessage(data, ResManager.loadKDString("“巡检规则”第%s行：“交易笔数下限”应小于或等于“交易笔数上限”。",
                            "AM-E-050625", "tmc-am-business", i + 1));
                }
            }
        }
    }
}
