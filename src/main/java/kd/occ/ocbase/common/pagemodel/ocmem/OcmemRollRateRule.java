/*
 * Dotted paths into the rule's entryentity rows. DataSetHepler selects them together, so a query
 * returns one row per entry.
 */
package kd.occ.ocbase.common.pagemodel.ocmem;

/**
 * 滚动分摊率规则（ocmem_rollraterule）分录的字段路径
 */
public class OcmemRollRateRule {
    public static final String EF_entry_orgpattern = "entryentity.orgpattern";
    public static final String EF_entry_expensetypeid = "entryentity.expensetypeid";
    public static final String EF_entry_allocationrate = "entryentity.allocationrate";
}
