/*
 * List-only null-or-empty check, the same test as CollectionUtil.isNull.
 */
package kd.occ.ocbase.common.util;

import java.util.List;

public class CommonUtils {

    /**
     * 列表为 null 或为空
     */
    public static boolean isNull(List<?> list) {
        return list == null || list.isEmpty();
    }
}
