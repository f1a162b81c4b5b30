/*
 * Dotted field paths used to filter budget balances by fields of the fee type and organization
 * they reference. Each path goes from the balance into the referenced record, so a QFilter on it
 * tests that record's field. DataSetFilter.buildBudgetBalanceFilter uses several of them.
 */
package kd.occ.ocbase.common.pagemodel;

/**
 * 预算余额（ocdbd_budgetbalance）的字段路径
 */
public class OcdbdBudgetbalance {
    public static final String F_feetype_ifbudget = "feetype.ifbudget";
    public static final String F_feetype_control = "feetype.control";
    public static final String F_feetype_expensetype = "feetype.expensetype";
    public static final String F_feetype_status = "feetype.status";
    public static final String F_feetype_enable = "feetype.enable";
    public static final String F_feetype_rollrate = "feetype.rollrate";
    public static final String F_org_longnumber = "org.longnumber";
    public static final String F_org_orgpattern = "org.orgpattern";
    public static final String F_org_viewid = "org.viewid";
}
