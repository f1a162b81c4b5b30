/*
 * Tests ScrollCalculateHelper.scrollCalculateExpenseRate against one stored case. Organizations
 * form the chain C, R, S. Channels K and K2 exist. Fee type T sits in a class under a top class,
 * and fee type U has no class. There are five balances and four rate rules. Each test builds an
 * adjust bill entry for T and S, runs the calculation and compares rows rendered as
 * org/feetype/channel, followed by rate and rule number or "-". The stored strategy records decide
 * which kind of rule is tried first and whether a kind is tried at all.
 */
package kd.occ.ocmem.business.adjustbill;

import static kd.occ.ocmem.business.Fixture.amount;
import static kd.occ.ocmem.business.Fixture.costs;
import static kd.occ.ocmem.business.Fixture.date;
import static kd.occ.ocmem.business.Fixture.store;
import static kd.occ.ocmem.business.Fixture.storeId;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocmem.business.budgetcosts.BudgetCostsUpdateHelper;

public class ScrollCalculateHelperTest {
    /**
     * Used only as ids of stored ocmem_rateseq records; the tests reorder and disable strategies
     * by these ids.
     */
    private static final long ITEM_APPOINT_ORG = 1472318748492065792L;
    private static final long ITEM_ALL_ORG = 1472318814502022144L;
    private static final long ITEMCLASS_ALL_ORG = 1472319009855801344L;
    private static final long ITEMCLASS_APPOINT_ORG = 1472318901709867008L;

    /**
     * Maps stored ids to short names for readable rows; id 0 renders as "none".
     */
    private final Map<Object, String> names = new HashMap<>();
    private long s;
    private long k;
    private long k2;
    private long t;
    private long year;

    private long named(String name, String entity, Object... namesAndValues) {
        long id = storeId(entity, namesAndValues);
        names.put(id, name);
        return id;
    }

    /** The four strategies, in the order given, all enabled unless named as disabled. */
    private static void strategies(long[] order, long... disabled) {
        // rateseq is position plus one, so the first id gets 1. Listed ids get enable "0". Later
        // calls within a test store the same ids again to replace the earlier order.
        for (int i = 0; i < order.length; i++) {
            long id = order[i];
            store("ocmem_rateseq", "id", id, "number", "RS-" + i, "rateseq", i + 1,
                    "enable", Arrays.stream(disabled).anyMatch(d -> d == id) ? "0" : "1");
        }
    }

    private long feeType(String name, String control, Object itemClass) {
        // The fee type fields match the fee type conditions in
        // DataSetFilter.buildBudgetBalanceFilter, so balances on T and U pass them.
        return named(name, "ocdbd_expenseitem", "name", name, "control", control, "ifbudget", "1", "expensetype", "B",
                "status", "C", "enable", "1", "itemclass", itemClass);
    }

    private void balance(long org, long feeType, long channel) {
        // Each balance has currency 1, which the balance filter requires, amount 100 and no
        // parent.
        BudgetCostsUpdateHelper.insertBudgetCosts(Collections.singletonList(costs(0, org, channel, 1L, feeType, year, 0, "100")));
    }

    /**
     * header holds field/value pairs for the rule. Each entry is {org pattern, expense type id,
     * rate text} and becomes one entryentity row.
     */
    private static void rule(String number, Object[] header, Object[]... entries) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("ocmem_rollraterule");
        rule.set("number", number);
        rule.set("enable", "1");
        for (int i = 0; i < header.length; i += 2) {
            rule.set((String) header[i], header[i + 1]);
        }
        for (Object[] entry : entries) {
            DynamicObject row = rule.getDynamicObjectCollection("entryentity").addNew();
            row.set("orgpattern", entry[0]);
            row.set("expensetypeid", entry[1]);
            row.set("allocationrate", amount((String) entry[2]));
        }
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }

    @Before
    public void storeTheWorkedCase() {
        strategies(new long[]{ITEM_APPOINT_ORG, ITEM_ALL_ORG, ITEMCLASS_APPOINT_ORG, ITEMCLASS_ALL_ORG});
        store("bd_currency", "id", 1L, "name", "CNY");
        names.put(0L, "none");
        // S's parent is R and R's parent is C, so the chain upward from S is S, R, C. Each has
        // viewid 1, as the balance filter requires.
        long c = named("C", "bos_org", "orgpattern", "PC", "viewid", 1);
        long r = named("R", "bos_org", "orgpattern", "PR", "viewid", 1, "parent", c);
        s = named("S", "bos_org", "orgpattern", "PS", "viewid", 1, "parent", r);
        k = named("K", "ocdbd_channel");
        k2 = named("K2", "ocdbd_channel");
        long topClass = storeId("ocdbd_expenseitemclass", "name", "all fees");
        // T's class has topClass as its parent, so the class walk from T reaches topClass; RR-950
        // relies on this. U has class 0.
        t = feeType("T", ",2,", storeId("ocdbd_expenseitemclass", "name", "promotions", "parent", topClass));
        long u = feeType("U", ",1,", 0L);
        year = storeId("ocdbd_assess_period", "name", "Y");
        // Balances stored: C/U/none, R/U/none, S/T/K, S/T/K2 and S/U/K.
        balance(c, u, 0);
        balance(r, u, 0);
        balance(s, t, k);
        balance(s, t, k2);
        balance(s, u, k);
        // RR-001 covers T and S for channel K with range "2", and has entries PS to T at 0.5 and
        // PC to U at 0.3. RR-002 covers all channels of S at 0.9. RR-900 sets no org. RR-950
        // matches by topClass for S at 0.4.
        rule("RR-001", new Object[]{"expenseitem", t, "org", s, "channelrange", "2", "channel", k},
                new Object[]{"PS", t, "0.5"}, new Object[]{"PC", u, "0.3"});
        rule("RR-002", new Object[]{"expenseitem", t, "org", s, "channelrange", "1"}, new Object[]{"PS", t, "0.9"});
        rule("RR-900", new Object[]{"expenseitem", t, "channelrange", "1"}, new Object[]{"PS", t, "0.2"});
        rule("RR-950", new Object[]{"itemclass", topClass, "org", s, "channelrange", "1"}, new Object[]{"PS", t, "0.4"});
    }

    private List<String> rows(DataSet dataSet) {
        List<String> rows = new ArrayList<>();
        for (Row row : dataSet) {
            // A row without a rate renders "-". stripTrailingZeros makes a stored 0.50 print as
            // 0.5.
            BigDecimal rate = row.getBigDecimal("feetype.rollrate");
            rows.add(names.get(row.get("org")) + "/" + names.get(row.get("feetype")) + "/" + names.get(row.get("channel"))
                    + " " + (rate == null ? "-" : rate.stripTrailingZeros().toPlainString() + " " + row.getString("number")));
        }
        return rows;
    }

    private List<String> calculate(long channel) {
        // Only fee type, org and channel are set on the entry; amount TEN and the budget year id
        // go to the call.
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("ocmem_budgetadjustbill");
        entry.set("feetype", t);
        entry.set("entryorg", s);
        entry.set("channel", channel);
        return rows(ScrollCalculateHelper.scrollCalculateExpenseRate(entry, BigDecimal.TEN, year));
    }

    @Test
    public void givesTheBalancesOfTheOrgAndAboveWithTheBestRuleRates() {
        // RR-001 gives S/T/K 0.5 through its PS entry and C/U 0.3 through its PC entry. R matches
        // no entry, so its row has "-". S/U/K is absent from the expected rows.
        assertEquals(Arrays.asList("S/T/K 0.5 RR-001", "C/U/none 0.3 RR-001", "R/U/none -"), calculate(k));
    }

    @Test
    public void theDateOverloadGivesTheSameForADateInTheBalancesYear() {
        DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("ocmem_budgetadjustbill");
        entry.set("feetype", t);
        entry.set("entryorg", s);
        entry.set("channel", k);

        // A date in 2026 yields the same rows as the year id, while 2027-01-01 yields none, so the
        // date overload picks balances by calendar year.
        assertEquals(calculate(k), rows(ScrollCalculateHelper.scrollCalculateExpenseRate(entry, BigDecimal.TEN, date("2026-08-08"))));
        assertEquals(Collections.emptyList(), rows(ScrollCalculateHelper.scrollCalculateExpenseRate(entry, BigDecimal.TEN, date("2027-01-01"))));
    }

    @Test
    public void aDetailRuleWinsOverAChannelRuleWhichWinsOverAnAllChannelRule() {
        // With K2, RR-001 (channel K) does not apply, so RR-002 supplies 0.9 and C/U loses its
        // rate. Adding RR-003 with range "3" for K then outranks RR-001's range "2".
        assertEquals(Arrays.asList("S/T/K2 0.9 RR-002", "C/U/none -", "R/U/none -"), calculate(k2));
        rule("RR-003", new Object[]{"expenseitem", t, "org", s, "channelrange", "3", "channel", k}, new Object[]{"PS", t, "0.7"});
        assertEquals("S/T/K 0.7 RR-003", calculate(k).get(0));
    }

    @Test
    public void strategiesApplyInTheirOrderAndOnlyWhenEnabled() {
        // Putting ITEM_ALL_ORG first makes RR-900 win with 0.2, and putting ITEMCLASS_APPOINT_ORG
        // first makes RR-950 win with 0.4. Disabling ITEM_APPOINT_ORG falls through to RR-900.
        // Disabling all four leaves every row without a rate, while the balances are still listed.
        strategies(new long[]{ITEM_ALL_ORG, ITEM_APPOINT_ORG, ITEMCLASS_APPOINT_ORG, ITEMCLASS_ALL_ORG});
        assertEquals("S/T/K 0.2 RR-900", calculate(k).get(0));
        strategies(new long[]{ITEMCLASS_APPOINT_ORG, ITEM_APPOINT_ORG, ITEM_ALL_ORG, ITEMCLASS_ALL_ORG});
        assertEquals("S/T/K 0.4 RR-950", calculate(k).get(0));
        strategies(new long[]{ITEM_APPOINT_ORG, ITEM_ALL_ORG, ITEMCLASS_APPOINT_ORG, ITEMCLASS_ALL_ORG}, ITEM_APPOINT_ORG);
        assertEquals("S/T/K 0.2 RR-900", calculate(k).get(0));
        strategies(new long[]{ITEM_APPOINT_ORG, ITEM_ALL_ORG, ITEMCLASS_APPOINT_ORG, ITEMCLASS_ALL_ORG},
                ITEM_APPOINT_ORG, ITEM_ALL_ORG, ITEMCLASS_APPOINT_ORG, ITEMCLASS_ALL_ORG);
        assertEquals(Arrays.asList("S/T/K -", "C/U/none -", "R/U/none -"), calculate(k));
    }
}
