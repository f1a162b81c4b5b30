/*
 * Null-tolerant readers for DynamicObject. A missing object gives 0, null or an empty string
 * instead of throwing, so callers such as DataSetHepler.getItemClassIdList can follow references
 * through records that may not exist.
 */
package kd.occ.ocbase.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {

    /**
     * 主键值，无则为 0
     */
    public static long getPkValue(DynamicObject dynamicObject) {
        if (dynamicObject == null || dynamicObject.getPkValue() == null) {
            return 0L;
        }
        // The key is parsed from its string form, so both Long and numeric-string primary keys
        // work; a non-numeric key throws NumberFormatException.
        return Long.parseLong(dynamicObject.getPkValue().toString());
    }

    /**
     * 引用字段的主键值，无则为 0
     */
    public static long getPkValue(DynamicObject dynamicObject, String reference) {
        // Only the object is checked for null; the field value itself comes from getLong.
        return dynamicObject == null ? 0L : dynamicObject.getLong(reference);
    }

    public static long getDynamicObjectLPkValue(DynamicObject dynamicObject, String reference) {
        return getPkValue(dynamicObject, reference);
    }

    public static void setDynamicObjectLPkValue(DynamicObject dynamicObject, String reference, long pkValue) {
        dynamicObject.set(reference, pkValue);
    }

    public static DynamicObject getDynamicObject(DynamicObject dynamicObject, String name) {
        return dynamicObject == null ? null : dynamicObject.getDynamicObject(name);
    }

    /**
     * 字符串值，对象或值为 null 时为空串
     */
    public static String getString(DynamicObject dynamicObject, String name) {
        if (dynamicObject == null || dynamicObject.getString(name) == null) {
            return "";
        }
        return dynamicObject.getString(name);
    }

    public static List<DynamicObject> convertDynamicObjList(DynamicObject[] dynamicObjects) {
        // The array is copied into a new ArrayList, so the result can grow, unlike the fixed-size
        // view from Arrays.asList.
        return dynamicObjects == null ? new ArrayList<>(0) : new ArrayList<>(Arrays.asList(dynamicObjects));
    }
}
