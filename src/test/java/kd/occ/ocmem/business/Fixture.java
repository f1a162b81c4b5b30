/*
 * Static helpers the tests use to save and read records. store saves a new record built from
 * name/value pairs, and storeId returns its key. load, disable and records read budget balances
 * and their change records. costs builds a BudgetCosts with a fixed date and source bill, so tests
 * differ only in key, parent and amount.
 */
package kd.occ.ocmem.business;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.entity.BudgetCosts;

/** Test data stored on the kd.bos stand-in, as the host would. */
public final class Fixture {

    /**
     * Private, so the class is used only through its static methods.
     */
    private Fixture() {
    }

    /**
     * namesAndValues must alternate field name and value; an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    public static DynamicObject store(String entity, Object... namesAndValues) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            record.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{record});
        return record;
    }

    public static long storeId(String entity, Object... namesAndValues) {
        // The cast assumes the saved record's primary key is a Long.
        return (Long) store(entity, namesAndValues).getPkValue();
    }

    public static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "ocdbd_budgetbalance");
    }

    public static void disable(long balanceId) {
        // The balance is loaded, then written back with update rather than save, because it
        // already exists.
        DynamicObject balance = load(balanceId);
        balance.set("enable", "0");
        SaveServiceHelper.update(new DynamicObject[]{balance});
    }

    public static DynamicObject[] records(long balanceId) {
        // Only id is selected, since callers use the records only to count or identify them.
        return BusinessDataServiceHelper.load("ocmem_bgrecord", "id", new QFilter("budgetbalance", "=", balanceId).toArray());
    }

    public static Date date(String text) {
        try {
            // A new SimpleDateFormat per call parses in the default time zone. A parse failure
            // becomes an unchecked IllegalArgumentException, so callers need no throws clause.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static BigDecimal amount(String text) {
        // Built from the string, so the scale stays as written: "0.50" keeps two decimals, which a
        // double would not guarantee.
        return new BigDecimal(text);
    }

    /** A BudgetCosts naming the balance id (0 for a new one), its key, its parent and its amount. */
    public static BudgetCosts costs(long id, long org, long channel, long currency, long feeType, long budgetYear,
                                    long parentId, String amount) {
        BudgetCosts costs = new BudgetCosts();
        costs.setId(id);
        costs.setOrgId(org);
        costs.setChannelId(channel);
        costs.setCurrencyId(currency);
        costs.setFeeTypeId(feeType);
        costs.setBudgetYearId(budgetYear);
        costs.setParentId(parentId);
        costs.setAvailableAmount(amount(amount));
        // Every cost is dated 2026-05-20 and carries the same source bill, so amounts and keys are
        // the only variables.
        costs.setDateTime(date("2026-05-20"));
        costs.setSourceBill("test_bill");
        costs.setSourceBillNo("TB-1");
        return costs;
    }
}
