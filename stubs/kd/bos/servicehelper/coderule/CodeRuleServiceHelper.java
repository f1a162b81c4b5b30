// Stand-in for the kd.bos platform: new numbers from a sequence per entity, without dots.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> SEQUENCES = new HashMap<>();

    /**
     * Ignores record and orgId and numbers from an in-memory count per entity, unlike the
     * platform, which applies the code rule set up for the entity.
     */
    public static synchronized String getNumber(String entity, DynamicObject record, String orgId) {
        int next = SEQUENCES.merge(entity, 1, Integer::sum);
        return String.format("%s-%06d", entity.substring(entity.lastIndexOf('_') + 1).toUpperCase(), next);
    }

    public static String[] getBatchNumber(String entity, DynamicObject record, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entity, record, orgId);
        }
        return numbers;
    }
}
