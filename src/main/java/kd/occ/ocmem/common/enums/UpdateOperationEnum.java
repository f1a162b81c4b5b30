/*
 * Each change kind carries a one-character code stored on the change record. The example maps
 * codes back to constant names by comparing getValue, so codes must stay distinct.
 */
package kd.occ.ocmem.common.enums;

/**
 * 预算余额变动类型，值存入变动明细的 operation
 */
public enum UpdateOperationEnum {
    /** 分配 */
    DISTRIBUTION("1"),
    /** 调整 */
    ADJUST("2"),
    /** 释放 */
    RELEASE("3"),
    /** 占用 */
    OCCUPY("4"),
    /** 补充 */
    supplement("5");

    private final String value;

    UpdateOperationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
