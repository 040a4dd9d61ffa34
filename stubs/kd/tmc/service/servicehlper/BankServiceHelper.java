// Stand-in for the suite's bank gateway, which is not here: the account sync is logged.
package kd.tmc.service.servicehlper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BankServiceHelper {

    private static final Log logger = LogFactory.getLog(BankServiceHelper.class);

    public static void syncAccount(DynamicObject account, boolean isClose) {
        logger.info("syncAccount {} {}", account, isClose);
    }
}
