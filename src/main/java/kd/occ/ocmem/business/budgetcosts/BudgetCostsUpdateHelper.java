/*
 * Runs each BudgetCostsServiceImpl balance operation (distribute, supplement, adjust, release,
 * occupy) inside a TX.required transaction whose tag is the service class name plus an operation
 * key. On any exception the transaction is marked for rollback, the error is logged, and a
 * KDBizException carrying a localized message with the cause's message is thrown. Insert and
 * supplement return early on an empty list and merge the list through mergeBudgetCostsList first.
 * Adjust, release and occupy pass the list straight through.
 */
package kd.occ.ocmem.business.budgetcosts;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.occ.ocbase.common.entity.BudgetCosts;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 余额记录更新辅助类
 */
public class BudgetCostsUpdateHelper {

    /**
     * These values become the method part of the transaction tag built by getMethodTag.
     */
    private static final String DISTRIBUTION = "insertBudgetCosts";

    private static final String ADJUST = "updateBudgetCosts";

    private static final String supplement = "supplementBudgetCosts";

    private static Log logger = LogFactory.getLog(BudgetCostsUpdateHelper.class);

    /**
     * description:插入预算余额
     * @param budgetCostsList
     * @return void
     */

    public static void insertBudgetCosts(List<BudgetCosts> budgetCostsList) {
        // A null or empty list returns before any merge or transaction is opened.
        if (CollectionUtils.isEmpty(budgetCostsList)) {
            return;
        }
        List<BudgetCosts> mergeBudgetCosts = BudgetCostsServiceImpl.mergeBudgetCostsList(budgetCostsList);
        String tag = getMethodTag(DISTRIBUTION);
        // The inner catch marks rollback before the try-with-resources closes the handle, so the
        // mark is already set when the transaction ends.
        try (TXHandle tx = TX.required(tag)) {
            try {
                BudgetCostsServiceImpl.distributeBudgetCostList(mergeBudgetCosts);
            } catch (Exception e) {
                tx.markRollback();
                logger.error("预算余额分配失败，"+e);
                // The %1$s placeholder receives the cause's message, so the thrown text ends with
                // whatever the service reported.
                throw new KDBizException(String.format(ResManager.loadKDString("预算余额分配失败：%1$s", "BudgetCostsUpdateHelper_0", "occ-ocmem-business"), e.getMessage()));
            }
        }
    }

    /**
     * description:补充预算余额
     * @param budgetCostsList
     * @return void
     */

    public static void supplementBudgetCosts(List<BudgetCosts> budgetCostsList) {
        if (CollectionUtils.isEmpty(budgetCostsList)) {
            return;
        }
        List<BudgetCosts> mergeBudgetCosts = BudgetCostsServiceImpl.mergeBudgetCostsList(budgetCostsList);
        String tag = getMethodTag(supplement);
        try (TXHandle tx = TX.required(tag)) {
            try {
                BudgetCostsServiceImpl.supplementBudgetCostsList(mergeBudgetCosts);
            } catch (Exception e) {
                tx.markRollback();
                logger.error("预算余额分配失败，"+e);
                throw new KDBizException(String.format(ResManager.loadKDString("预算余额分配失败：%1$s", "BudgetCostsUpdateHelper_0", "occ-ocmem-business"), e.getMessage()));
            }
        }
    }

    /**
     * description:调整预算余额
     * @param budgetCostsList
     * @return void
     */

    public static void updateBudgetCosts(List<BudgetCosts> budgetCostsList) {
        // There is no empty check here; the list goes to the service unmerged and inside a
        // transaction even when empty.
        String tag = getMethodTag(ADJUST);
        try (TXHandle tx = TX.required(tag)) {
            try {
                BudgetCostsServiceImpl.adjustBudgetCostList(budgetCostsList);
            } catch (Exception e) {
                tx.markRollback();
                logger.error("预算余额调整失败："+e);
                throw new KDBizException(String.format(ResManager.loadKDString("预算余额调整失败：%1$s", "BudgetCostsUpdateHelper_1", "occ-ocmem-business"), e.getMessage()));
            }
        }
    }

    public static void releaseBudgetCosts(List<BudgetCosts> budgetCostsList) {
        // Release and occupy reuse the ADJUST key, so their transactions carry the same tag as
        // adjustment.
        String tag = getMethodTag(ADJUST);
        try (TXHandle tx = TX.required(tag)) {
            try {
                BudgetCostsServiceImpl.releaseBudgetCostList(budgetCostsList);
            } catch (Exception e) {
                tx.markRollback();
                logger.error("预算余额释放失败："+e);
                throw new KDBizException(String.format(ResManager.loadKDString("预算余额释放失败：%1$s", "BudgetCostsUpdateHelper_2", "occ-ocmem-business"), e.getMessage()));
            }
        }
    }

    public static void occupyBudgetCosts(List<BudgetCosts> budgetCostsList) {
        String tag = getMethodTag(ADJUST);
        try (TXHandle tx = TX.required(tag)) {
            try {
                BudgetCostsServiceImpl.occupyBudgetCostsList(budgetCostsList);
            } catch (Exception e) {
                tx.markRollback();
                logger.error("预算余额占用失败："+e);
                throw new KDBizException(String.format(ResManager.loadKDString("预算余额占用失败：%1$s", "BudgetCostsUpdateHelper_3", "occ-ocmem-business"), e.getMessage()));
            }
        }
    }

    /**
     * description:查询预算费用信息：返回单笔信息
     * @param orgId
     * @param channelId
     * @param currencyId
     * @param feeTypeId
     * @param dateTime
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    @Deprecated
    public static DynamicObject getBudgetCostsInfo(long orgId, long channelId, long currencyId, long feeTypeId, Date dateTime) {
        // Delegates directly, with no transaction or error wrapping.
        return BudgetCostsServiceImpl.queryBudgetCostsInfo(orgId, channelId, currencyId, feeTypeId, dateTime);
    }

    private static String getMethodTag(String methodName) {
        // Yields, for example,
        // "kd.occ.ocmem.business.budgetcosts.BudgetCostsServiceImpl.insertBudgetCosts" for the
        // DISTRIBUTION key.
        return String.format("%s.%s", BudgetCostsServiceImpl.class.getName(), methodName);
    }
}
