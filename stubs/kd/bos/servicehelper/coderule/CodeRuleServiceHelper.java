// Stand-in for the host platform: bill numbers from a running sequence per entity, after the highest one it already holds.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    /**
     * This always returns a rule, unlike the host platform, which gives null when the entity has
     * no code rule set up.
     */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo(entityNumber);
    }

    public static synchronized String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        String entity = codeRule.getEntityNumber();
        String prefix = entity.toUpperCase() + "-";
        int stored = Store.all(entity).stream().map(bill -> bill.getString("billno"))
                .filter(billNo -> billNo != null && billNo.matches(prefix + "\\d+"))
                .mapToInt(billNo -> Integer.parseInt(billNo.substring(prefix.length()))).max().orElse(0);
        int next = Math.max(SEQUENCES.getOrDefault(entity, 0), stored) + 1;
        SEQUENCES.put(entity, next);
        return prefix + String.format("%05d", next);
    }
}
