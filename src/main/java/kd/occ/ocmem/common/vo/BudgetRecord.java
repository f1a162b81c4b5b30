/*
 * Mutable carrier for one change to a budget balance: the balance id and its key dimensions, the
 * source bill, the operation code, and the amounts before, changed and after. toString builds the
 * same five-part key as BudgetCosts.toString, in the same order, so a record and a cost with equal
 * dimensions produce equal strings.
 */
package kd.occ.ocmem.common.vo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 预算余额变动明细入参
 */
public class BudgetRecord {
    private long budgetBalanceId;
    private long budgetYearId;
    private long orgId;
    private long feeTypeId;
    private long channelId;
    private long currencyId;
    private Date dateTime;
    private String sourceBill;
    private String sourceBillNo;
    /**
     * Holds an UpdateOperationEnum code, not a constant name; it has a setter only.
     */
    private String operation;
    /**
     * The three amounts are independent fields; no method here derives one from the others.
     */
    private BigDecimal beforeAmount;
    private BigDecimal updateAmount;
    private BigDecimal afterAmount;

    public long getBudgetBalanceId() {
        return budgetBalanceId;
    }

    public void setBudgetBalanceId(long budgetBalanceId) {
        this.budgetBalanceId = budgetBalanceId;
    }

    public long getBudgetYearId() {
        return budgetYearId;
    }

    public void setBudgetYearId(long budgetYearId) {
        this.budgetYearId = budgetYearId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getFeeTypeId() {
        return feeTypeId;
    }

    public void setFeeTypeId(long feeTypeId) {
        this.feeTypeId = feeTypeId;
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

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public BigDecimal getBeforeAmount() {
        return beforeAmount;
    }

    public void setBeforeAmount(BigDecimal beforeAmount) {
        this.beforeAmount = beforeAmount;
    }

    public BigDecimal getUpdateAmount() {
        return updateAmount;
    }

    public void setUpdateAmount(BigDecimal updateAmount) {
        this.updateAmount = updateAmount;
    }

    public BigDecimal getAfterAmount() {
        return afterAmount;
    }

    public void setAfterAmount(BigDecimal afterAmount) {
        this.afterAmount = afterAmount;
    }

    /**
     * 唯一维度：组织_渠道_币别_费用类型_预算年度，与 BudgetCosts 一致
     */
    @Override
    public String toString() {
        // The order org, channel, currency, fee type, year must match BudgetCosts.toString;
        // changing one without the other stops equal dimensions from giving equal keys. Example:
        // "11_0_3_7_9".
        return orgId + "_" + channelId + "_" + currencyId + "_" + feeTypeId + "_" + budgetYearId;
    }
}
