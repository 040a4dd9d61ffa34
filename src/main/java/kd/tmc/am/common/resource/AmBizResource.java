/*
 * Supplies the localized prompts for proxy-inquiry checks, loaded from the tmc-am-common bundle on
 * each call.
 */
package kd.tmc.am.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 账户管理提示信息
 */
public class AmBizResource {

    public String getMustInputProxyRowInfo() {
        return ResManager.loadKDString("“代理查询账号”与“代理付款账号”至少录入一项。", "AmBizResource_0", "tmc-am-common");
    }

    public String getMustInputProxyEntry() {
        return ResManager.loadKDString("已开通代理查询的账户，请录入代理查询信息。", "AmBizResource_1", "tmc-am-common");
    }
}
