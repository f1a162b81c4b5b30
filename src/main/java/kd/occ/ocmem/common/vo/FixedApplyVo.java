/*
 * Carries one application entry to be corrected: its actual approved total and the balance number
 * it belongs to. getKey identifies the entry. applyEntryId has a setter only and is read only
 * through getKey.
 */
package kd.occ.ocmem.common.vo;

import java.math.BigDecimal;

/**
 * 需要修复的市场费用申请分录：申请单、分录、实际核销合计及预算余额编码
 */
public class FixedApplyVo {
    private long applyId;
    private long applyEntryId;
    private BigDecimal actualSumApprovedAmount;
    private String balanceNumber;

    public long getApplyId() {
        return applyId;
    }

    public void setApplyId(long applyId) {
        this.applyId = applyId;
    }

    public void setApplyEntryId(long applyEntryId) {
        this.applyEntryId = applyEntryId;
    }

    public BigDecimal getActualSumApprovedAmount() {
        return actualSumApprovedAmount;
    }

    public void setActualSumApprovedAmount(BigDecimal actualSumApprovedAmount) {
        this.actualSumApprovedAmount = actualSumApprovedAmount;
    }

    public String getBalanceNumber() {
        return balanceNumber;
    }

    public void setBalanceNumber(String balanceNumber) {
        this.balanceNumber = balanceNumber;
    }

    /**
     * 申请单Id_分录Id
     */
    public String getKey() {
        // Example: application 42, entry 7 gives "42_7". Using both ids keeps entries of different
        // applications apart.
        return applyId + "_" + applyEntryId;
    }
}
