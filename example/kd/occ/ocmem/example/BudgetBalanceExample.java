/*
 * Stores one organization, channel, currency, fee type and budget year, then takes a parent and a
 * child budget balance through distribution, supplement, occupation and release by calling
 * BudgetCostsUpdateHelper, each time with a one-element list built by costs. Later steps read
 * parent.getId() and child.getId() from objects the helper has already processed, so insert must
 * run before supplement, and supplement before the occupy and release calls. It then queries both
 * balances and prints each one with the change records that point at it.
 */
package kd.occ.ocmem.example;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.BudgetCosts;
import kd.occ.ocmem.business.budgetcosts.BudgetCostsServiceImpl;
import kd.occ.ocmem.business.budgetcosts.BudgetCostsUpdateHelper;
import kd.occ.ocmem.common.enums.UpdateOperationEnum;

/**
 * Plays the host's part on the kd.bos stand-in: stores the base data, distributes a parent budget
 * balance, supplements a child under it, occupies and releases part of the child, is refused when it
 * occupies more than is left, and prints the balances and their change records.
 */
public class BudgetBalanceExample {

    public static void main(String[] args) {
        // The base records are stored first because every BudgetCosts below refers to their
        // primary keys.
        long org = store("bos_org", "name", "East region", "number", "EAST");
        long channel = store("ocdbd_channel", "name", "Online shop", "number", "WEB");
        long currency = store("bd_currency", "name", "CNY", "number", "CNY");
        long feeType = store("ocdbd_expenseitem", "name", "Promotion", "number", "PROMO", "control", ",1,");
        long budgetYear = store("ocdbd_assess_period", "name", "FY2026", "number", "FY2026");

        // The parent has channel 0 and parent id 0, so its key and place in the tree are the
        // organization level.
        BudgetCosts parent = costs(org, 0L, currency, feeType, budgetYear, 0L, 1000);
        BudgetCostsUpdateHelper.insertBudgetCosts(Collections.singletonList(parent));
        System.out.println("Distributed 1000 to the parent balance.");

        // The child keys on the channel and links to the parent through the parent's id.
        BudgetCosts child = costs(org, channel, currency, feeType, budgetYear, parent.getId(), 300);
        BudgetCostsUpdateHelper.supplementBudgetCosts(Collections.singletonList(child));
        System.out.println("Supplemented a child balance of 300 under it.");

        // Occupy and release name the existing child by passing its id as the trailing argument.
        // availableAmount then carries the amount to occupy or release.
        BudgetCostsUpdateHelper.occupyBudgetCosts(Collections.singletonList(costs(org, channel, currency, feeType, budgetYear, 0L, 200, child.getId())));
        System.out.println("Occupied 200 of the child.");
        BudgetCostsUpdateHelper.releaseBudgetCosts(Collections.singletonList(costs(org, channel, currency, feeType, budgetYear, 0L, 50, child.getId())));
        System.out.println("Released 50 of the child.");
        // The refusal arrives as a KDBizException and is caught here, so the program still goes on
        // to print the balances.
        try {
            BudgetCostsUpdateHelper.occupyBudgetCosts(Collections.singletonList(costs(org, channel, currency, feeType, budgetYear, 0L, 500, child.getId())));
        } catch (KDBizException e) {
            System.out.println("Occupying 500 more was refused: " + e.getMessage());
        }

        System.out.println();
        // For each balance returned, its change records are loaded by matching their budgetbalance
        // field to the balance's primary key.
        for (DynamicObject balance : BudgetCostsServiceImpl.queryBudgetBalanceList(Arrays.asList(parent, child))) {
            System.out.printf("Balance %s: available %s, used %s%n", balance.getString("longnumber"),
                    balance.getBigDecimal("availableamount").toPlainString(), balance.getBigDecimal("usedamount").toPlainString());
            QFilter filter = new QFilter("budgetbalance", "=", balance.getPkValue());
            for (DynamicObject record : BusinessDataServiceHelper.load("ocmem_bgrecord", "operation,beforeamount,updateamount,afteramount", filter.toArray())) {
                // %+.2f prints the update amount with an explicit sign and two decimals. The
                // stored operation code is turned into a constant name first.
                System.out.printf("  record: %-12s %s %+.2f -> %s%n", operationName(record.getString("operation")),
                        record.getBigDecimal("beforeamount").toPlainString(), record.getBigDecimal("updateamount"),
                        record.getBigDecimal("afteramount").toPlainString());
            }
        }
    }

    /**
     * Searches UpdateOperationEnum for the constant whose code equals value and returns its name.
     * If nothing matches, including a null value, it returns value unchanged.
     */
    private static String operationName(String value) {
        for (UpdateOperationEnum operation : UpdateOperationEnum.values()) {
            if (operation.getValue().equals(value)) {
                return operation.name();
            }
        }
        return value;
    }

    /**
     * namesAndValues must alternate field name and value; an odd count throws
     * ArrayIndexOutOfBoundsException. The cast assumes the saved record's primary key is a Long.
     */
    private static long store(String entity, Object... namesAndValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return (Long) record.getPkValue();
    }

    private static BudgetCosts costs(long org, long channel, long currency, long feeType, long budgetYear, long parentId,
                                     long amount, long... id) {
        BudgetCosts costs = new BudgetCosts();
        // Without a trailing id the result has id 0, so it names no existing balance; only the
        // first trailing value is used.
        costs.setId(id.length > 0 ? id[0] : 0L);
        costs.setOrgId(org);
        costs.setChannelId(channel);
        costs.setCurrencyId(currency);
        costs.setFeeTypeId(feeType);
        costs.setBudgetYearId(budgetYear);
        costs.setParentId(parentId);
        costs.setAvailableAmount(BigDecimal.valueOf(amount));
        // Every call stamps the current time and the same source bill and bill number.
        costs.setDateTime(new Date());
        costs.setSourceBill("example");
        costs.setSourceBillNo("EX-1");
        return costs;
    }
}
