/*
 * Null-or-empty checks for any Collection. isNotNull is the exact negation, so a null collection
 * counts as empty.
 */
package kd.occ.ocbase.common.util;

import java.util.Collection;

public class CollectionUtil {

    /**
     * 集合为 null 或为空
     */
    public static boolean isNull(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotNull(Collection<?> collection) {
        return !isNull(collection);
    }
}
