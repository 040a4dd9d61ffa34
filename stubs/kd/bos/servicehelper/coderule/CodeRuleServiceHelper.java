// Stand-in for the host platform: bill numbers from a running sequence per entity, after the bills it already holds.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    public static synchronized String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        String entity = codeRule.getEntityNumber();
        int next = SEQUENCES.getOrDefault(entity, Store.all(entity).size()) + 1;
        SEQUENCES.put(entity, next);
        return entity.toUpperCase() + String.format("-%05d", next);
    }
}
