/*
 * Reads one boolean application parameter for an organization, querying only that field of the
 * organization's parameter record.
 */
package kd.tmc.am.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账户管理应用参数：每个组织一条参数记录，每个参数一个字段
 */
public class AmParameterHelper {

    public static boolean getAppBoolParameter(Long orgId, String key) {
        DynamicObject parameter = QueryServiceHelper.queryOne("am_parameter", key, new QFilter("org", "=", orgId).toArray());
        // A missing parameter record reads as false.
        return parameter != null && parameter.getBoolean(key);
    }
}
