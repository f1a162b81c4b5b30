/*
 * Holds a budget year's id, year number and date span. isBetweenDate tests whether a date falls
 * inside that span.
 */
package kd.occ.ocmem.common.constants;

import java.util.Date;

/**
 * 预算年度（考核期间）
 */
public class BudgetYear {
    private long id;
    private int year;
    private Date beginDate;
    private Date endDate;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * 日期是否在期间内，首尾都算
     */
    public boolean isBetweenDate(Date date) {
        // Both ends count. If either bound is unset the result is false; once both are set, a null
        // date throws NullPointerException.
        return beginDate != null && endDate != null && !date.before(beginDate) && !date.after(endDate);
    }
}
