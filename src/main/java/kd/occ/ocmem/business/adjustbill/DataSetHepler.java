/*
 * Two lookups for rate calculation. getQueryRollRateDataSet runs a rule filter, such as one built
 * by DataSetFilter, together with an enabled condition. It returns number, org pattern, expense
 * type and allocation rate for each rule entry. getItemClassIdList climbs from an expense item to
 * its class and then through the parent classes.
 */
package kd.occ.ocmem.business.adjustbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.pagemodel.ocmem.OcmemRollRateRule;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 滚动分摊率规则及费用项目分类的查询
 */
public class DataSetHepler {
    /**
     * Rule number plus the three entry paths. Selecting entry fields gives one result row per
     * entry row.
     */
    private static final String ROLL_RATE_SELECT_FIELDS = String.join(",", "number",
            OcmemRollRateRule.EF_entry_orgpattern,
            OcmemRollRateRule.EF_entry_expensetypeid,
            OcmemRollRateRule.EF_entry_allocationrate);

    /**
     * 查询条件匹配的已启用滚动分摊率规则，每个分录一行
     */
    public static DataSet getQueryRollRateDataSet(QFilter ruleFilter) {
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Both filters must hold, so disabled rules never appear. No ordering is passed.
        return QueryServiceHelper.queryDataSet(DataSetHepler.class.getName(), "ocmem_rollraterule",
                ROLL_RATE_SELECT_FIELDS, new QFilter[]{ruleFilter, enableFilter}, null);
    }

    /**
     * 费用项目所属的费用项目分类及其所有上级分类
     */
    public static List<Long> getItemClassIdList(long itemId) {
        // The item's own class comes first, followed by each parent in turn.
        List<Long> itemClassIds = new ArrayList<>(4);
        DynamicObject item = BusinessDataServiceHelper.loadSingle("ocdbd_expenseitem", "id,itemclass",
                new QFilter("id", "=", itemId).toArray());
        long itemClassId = DynamicObjectUtils.getPkValue(item, "itemclass");
        // The walk ends at class id 0, reached when the item has no class, a loaded record is null
        // or the top is passed. The contains check stops it if parent links loop. Example: an item
        // in "promotions" whose parent is "all fees" gives [promotions, all fees].
        while (itemClassId != 0 && !itemClassIds.contains(itemClassId)) {
            itemClassIds.add(itemClassId);
            DynamicObject itemClass = BusinessDataServiceHelper.loadSingle("ocdbd_expenseitemclass", "id,parent",
                    new QFilter("id", "=", itemClassId).toArray());
            itemClassId = DynamicObjectUtils.getPkValue(itemClass, "parent");
        }
        return itemClassIds;
    }
}
