// Stand-in for the host platform: calls into the suite's other apps, which are not here; the call is logged.
package kd.bos.servicehelper;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DispatchServiceHelper {

    private static final Log logger = LogFactory.getLog(DispatchServiceHelper.class);

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        logger.info("invokeBizService {}.{}.{}.{} {}", cloudId, appId, serviceName, methodName, Arrays.deepToString(params));
        return null;
    }
}
