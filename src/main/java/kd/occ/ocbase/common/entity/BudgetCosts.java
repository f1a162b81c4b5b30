/*
 * Mutable carrier for one budget balance request: the five ids that form the balance key, the
 * parent link, amounts and source bill details. Callers fill it through setters and hand it to the
 * update helper. toString joins only the five key ids, so two objects with equal dimensions give
 * equal strings whatever their id, parent or amount.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 预算余额入参：组织、渠道、币别、费用类型、预算年度确定一个预算余额
 */
public class BudgetCosts {
    /**
     * The example and Fixture pass 0 here when the request names no existing balance, and the
     * stored balance's id when it does.
     */
    private long id;
    private long orgId;
    private long channelId;
    private long currencyId;
    private long feeTypeId;
    private long budgetYearId;
    /**
     * 0 when the balance has no parent, as for the example's top-level balance.
     */
    private long parentId;
    /**
     * In the example this carries the amount of the operation itself (the 1000 distributed, or the
     * 200 occupied), not a resulting balance.
     */
    private BigDecimal availableAmount;
    private BigDecimal yearEstimateAmt;
    private Date dateTime;
    private String sourceBill;
    private String sourceBillNo;
    private String number;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getFeeTypeId() {
        return feeTypeId;
    }

    public void setFeeTypeId(long feeTypeId) {
        this.feeTypeId = feeTypeId;
    }

    public long getBudgetYearId() {
        return budgetYearId;
    }

    public void setBudgetYearId(long budgetYearId) {
        this.budgetYearId = budgetYearId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public BigDecimal getAvailableAmount() {
        return availableAmount;
    }

    public void setAvailableAmount(BigDecimal availableAmount) {
        this.availableAmount = availableAmount;
    }

    public BigDecimal getYearEstimateAmt() {
        return yearEstimateAmt;
    }

    public void setYearEstimateAmt(BigDecimal yearEstimateAmt) {
        this.yearEstimateAmt = yearEstimateAmt;
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * 唯一维度：组织_渠道_币别_费用类型_预算年度
     */
    @Override
    public String toString() {
        // Example: org 11, channel 0, currency 3, fee type 7 and year 9 give "11_0_3_7_9". A zero
        // channel still fills its segment, so an organization-level key never equals a
        // channel-level key.
        return orgId + "_" + channelId + "_" + currencyId + "_" + feeTypeId + "_" + budgetYearId;
    }
}
