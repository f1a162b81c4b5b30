/*
 * Builds QFilter conditions for rate rules and for budget balances. Each of the twelve get*Filter
 * methods chains three parts. The first is either one expense item or a list of item classes. The
 * second is either a given org or org 0. The third is a channel-range condition. The method name
 * spells out the combination. buildBudgetBalanceFilter is separate: it selects the balances that
 * rates are calculated for.
 */
package kd.occ.ocmem.business.adjustbill;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.pagemodel.OcdbdBudgetbalance;
import kd.occ.ocmem.business.budgetcosts.BudgetCostsServiceImpl;

/**
 * 滚动分摊率规则（ocmem_rollraterule）及预算余额的查询条件
 */
public class DataSetFilter {
    /** 渠道范围：全部渠道 */
    private static final String ALL_CHANNEL = "1";
    /** 渠道范围：指定渠道范围内 */
    private static final String CHANNEL_RANGE = "2";
    /** 渠道范围：指定渠道范围内明细 */
    private static final String CHANNEL_DETAIL = "3";

    /**
     * Name parts map to codes: ChlDetail is range "3", ChlRange is "2", AllChl is "1", and AllOrg
     * passes org 0. Example: getItemAndOrgAndChlRangeFilter(5, 9, 7) gives expenseitem = 7, org =
     * 5, channelrange = "2" and channel = 9.
     */
    public static QFilter getItemAndOrgAndChlDetailFilter(long orgId, long channelId, long itemId) {
        return itemFilter(itemId).and(orgFilter(orgId)).and(channelFilter(CHANNEL_DETAIL, channelId));
    }

    public static QFilter getItemAndAllOrgAndChlDetailFilter(long channelId, long itemId) {
        return itemFilter(itemId).and(orgFilter(0L)).and(channelFilter(CHANNEL_DETAIL, channelId));
    }

    public static QFilter getItemAndAllOrgAndChlRangeFilter(long channelId, long itemId) {
        return itemFilter(itemId).and(orgFilter(0L)).and(channelFilter(CHANNEL_RANGE, channelId));
    }

    public static QFilter getItemAndAllOrgAndAllChlRangeFilter(long itemId) {
        return itemFilter(itemId).and(orgFilter(0L)).and(channelFilter(ALL_CHANNEL, 0L));
    }

    public static QFilter getItemAndOrgAndAllChlRangeFilter(long orgId, long itemId) {
        return itemFilter(itemId).and(orgFilter(orgId)).and(channelFilter(ALL_CHANNEL, 0L));
    }

    public static QFilter getItemAndOrgAndChlRangeFilter(long orgId, long channelId, long itemId) {
        return itemFilter(itemId).and(orgFilter(orgId)).and(channelFilter(CHANNEL_RANGE, channelId));
    }

    public static QFilter getItemClassAndOrgAndChlDetailFilter(long orgId, long channelId, List<Long> itemClassIds) {
        return itemClassFilter(itemClassIds).and(orgFilter(orgId)).and(channelFilter(CHANNEL_DETAIL, channelId));
    }

    public static QFilter getItemClassAndAllOrgAndChlDetailFilter(long channelId, List<Long> itemClassIds) {
        return itemClassFilter(itemClassIds).and(orgFilter(0L)).and(channelFilter(CHANNEL_DETAIL, channelId));
    }

    public static QFilter getItemClassAndAllOrgAndChlRangeFilter(long channelId, List<Long> itemClassIds) {
        return itemClassFilter(itemClassIds).and(orgFilter(0L)).and(channelFilter(CHANNEL_RANGE, channelId));
    }

    public static QFilter getItemClassAndAllOrgAndAllChlRangeFilter(List<Long> itemClassIds) {
        return itemClassFilter(itemClassIds).and(orgFilter(0L)).and(channelFilter(ALL_CHANNEL, 0L));
    }

    public static QFilter getItemClassAndOrgAndAllChlRangeFilter(long orgId, List<Long> itemClassIds) {
        return itemClassFilter(itemClassIds).and(orgFilter(orgId)).and(channelFilter(ALL_CHANNEL, 0L));
    }

    public static QFilter getItemClassAndOrgAndChlRangeFilter(long orgId, long channelId, List<Long> itemClassIds) {
        return itemClassFilter(itemClassIds).and(orgFilter(orgId)).and(channelFilter(CHANNEL_RANGE, channelId));
    }

    /**
     * 与 ScrollCalculateHelper.buildBudgetBalanceFilter 相同的条件，预算年度改为日期所在自然年
     */
    public static QFilter buildBudgetBalanceFilter(List<Long> orgIdList, long channelId, Date date) {
        // The list holds 0 and the given channel, so balances kept without a channel match
        // together with the channel's own balances.
        List<Long> channelIdList = new ArrayList<>(2);
        channelIdList.add(0L);
        channelIdList.add(channelId);

        // The first four conditions test fields of the referenced fee type, so a balance matches
        // only if its fee type passes all four.
        QFilter qFilter = new QFilter(OcdbdBudgetbalance.F_feetype_ifbudget, "=", "1");
        qFilter = qFilter.and(new QFilter(OcdbdBudgetbalance.F_feetype_expensetype, "in", new String[]{"B", "C"}));
        qFilter = qFilter.and(new QFilter(OcdbdBudgetbalance.F_feetype_status, "=", "C"));
        qFilter = qFilter.and(new QFilter(OcdbdBudgetbalance.F_feetype_enable, "=", "1"));
        qFilter = qFilter.and(new QFilter("channel", "in", channelIdList));
        qFilter = qFilter.and(new QFilter("org", "in", orgIdList));
        // Only organizations whose viewid is 1 match.
        qFilter = qFilter.and(new QFilter(OcdbdBudgetbalance.F_org_viewid, "=", 1));
        // year is compared with the first and last day of the calendar year containing date, both
        // bounds inclusive.
        qFilter = qFilter.and(new QFilter("year", ">=", BudgetCostsServiceImpl.getFirstDayOfYear(date)));
        qFilter = qFilter.and(new QFilter("year", "<=", BudgetCostsServiceImpl.getLastDayOfYear(date)));
        // Only balances with currency id 1 match, whatever currency the caller has in mind.
        qFilter = qFilter.and(new QFilter("currency", "=", 1L));
        qFilter = qFilter.and(new QFilter("enable", "=", "1"));
        return qFilter;
    }

    private static QFilter itemFilter(long itemId) {
        return new QFilter("expenseitem", "=", itemId);
    }

    private static QFilter itemClassFilter(List<Long> itemClassIds) {
        return new QFilter("itemclass", "in", itemClassIds);
    }

    /** 组织为 0 即全部组织 */
    private static QFilter orgFilter(long orgId) {
        // This is an equality test, so passing 0 matches only rules stored with org 0, not every
        // org.
        return new QFilter("org", "=", orgId);
    }

    /**
     * For ALL_CHANNEL only channelrange is tested. For the ChlRange and ChlDetail codes, a channel
     * equality condition is added to the same filter through and.
     */
    private static QFilter channelFilter(String channelRange, long channelId) {
        QFilter filter = new QFilter("channelrange", "=", channelRange);
        if (!ALL_CHANNEL.equals(channelRange)) {
            filter.and(new QFilter("channel", "=", channelId));
        }
        return filter;
    }
}
