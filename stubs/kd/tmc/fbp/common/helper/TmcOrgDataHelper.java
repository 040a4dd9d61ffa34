// Stand-in for the suite's shared module: a user's permitted orgs, those in the permorgs field of the bos_user record.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityName, String permItemId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return user == null ? new ArrayList<>() : user.getDynamicObjectCollection("permorgs").stream()
                .map(row -> row.getLong("fbasedataid")).collect(Collectors.toList());
    }
}
