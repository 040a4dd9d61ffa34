/*
 * Writes completed apply bills back to their source inspection bills. Bills with another status
 * are ignored. The helper collects the completed bills into a map, then applies it in a single
 * batch call.
 */
package kd.tmc.am.business.opservice.inspect;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.am.common.helper.InspectBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BankCloseStatusEnum;

public class InspectToApplyBillSaveService extends AbstractTmcBizOppService {

	@Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // The status and source-bill fields are listed here so that they are loaded for the status
        // check and for the write-back map.
        selector.add("billstatus");
        selector.add("srcbilltype");
        selector.add("sourcebillid");
        return selector;
    }
    
    @Override
	public void process(DynamicObject[] dataEntities) throws KDException {
    	Map<Long, Set<Long>> writeBackInspect = new HashMap<>(16);
		for (DynamicObject data : dataEntities) {
			String billStatus = data.getString("billstatus");
			if (BankCloseStatusEnum.COMPLETED.getValue().equals(billStatus)) {
				InspectBillHelper.putWriteBackInspectMap(data, writeBackInspect);
			}
		}
		// The write-back call runs only when at least one bill is completed.
		if (!writeBackInspect.isEmpty()) {
			InspectBillHelper.applyBillWriteBackInspect(writeBackInspect);
		}
    }
}
