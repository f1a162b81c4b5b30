/*
 * Tests that FixedBudgetYearHelper.fixedBillBudgetYear sets FBUDGETYEARID on rows of six budget
 * and bill tables from the periods in T_OCDBD_ASSESS_PERIOD, using raw SQL on the drp route
 * throughout. Each test starts from the same six rows per table, stores its own periods, runs the
 * helper and reads the ids back in FID order. The expected ids require three things for a row to
 * change: its value is still 0, a period's dates cover its date column, and that period's use-type
 * list holds B between commas.
 */
package kd.occ.ocmem.business.helper;

import static org.junit.Assert.assertEquals;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

public class FixedBudgetYearHelperTest {
    private static final DBRoute DRP = DBRoute.of("drp");
    /** table and its date column */
    private static final String[][] TABLES = {{"T_OCMEM_ASSIGNBUDGET", "FYEAR"}, {"T_OCMEM_EXPENSEBUDGET", "FYEAR"},
            {"T_OCMEM_BGRECORD", "FYEAR"}, {"T_OCMEM_BCADJUSTBILL", "FBIZDATE"}, {"T_OCMEM_MCOST_APPLY", "FBILLDATE"},
            {"T_OCMEM_MC_REIMBURSE", "FBILLDATE"}};

    /**
     * Runs before each test because the database keeps its rows between tests. The six rows cover
     * these cases: FID 1 inside 2025 with a time, 2 in 2026, 3 in 2024, 4 already at 9, 5 half an
     * hour before 2026, and 6 at the first instant of 2025.
     */
    @Before
    public void storeRows() {
        execute("DELETE FROM T_OCDBD_ASSESS_PERIOD", Collections.singletonList(new Object[0]));
        for (String[] table : TABLES) {
            // A list holding one empty parameter array runs the statement exactly once.
            execute("DELETE FROM " + table[0], Collections.singletonList(new Object[0]));
            execute("INSERT INTO " + table[0] + " (FID, " + table[1] + ", FBUDGETYEARID) VALUES (?, ?, ?)", Arrays.asList(
                    new Object[]{1L, Timestamp.valueOf("2025-06-01 10:00:00"), 0L},
                    new Object[]{2L, Timestamp.valueOf("2026-03-03 00:00:00"), 0L},
                    new Object[]{3L, Timestamp.valueOf("2024-05-05 00:00:00"), 0L},
                    new Object[]{4L, Timestamp.valueOf("2025-06-01 00:00:00"), 9L},
                    new Object[]{5L, Timestamp.valueOf("2025-12-31 23:30:00"), 0L},
                    new Object[]{6L, Timestamp.valueOf("2025-01-01 00:00:00"), 0L}));
        }
    }

    private static void execute(String sql, List<Object[]> params) {
        DB.executeBatch(DRP, sql, params);
    }

    private static void storePeriods() {
        execute("INSERT INTO T_OCDBD_ASSESS_PERIOD (FID, FPERIODYEAR, FBEGINDATE, FENDDATE, FUESTYPE) VALUES (?, ?, ?, ?, ?)",
                Arrays.asList(new Object[]{7001L, 2025, Date.valueOf("2025-01-01"), Date.valueOf("2025-12-31"), ",A,B,"},
                        new Object[]{7002L, 2026, Date.valueOf("2026-01-01"), Date.valueOf("2026-12-31"), ",B,"},
                        new Object[]{7003L, 2024, Date.valueOf("2024-01-01"), Date.valueOf("2024-12-31"), ",A,"}));
    }

    /**
     * ORDER BY FID puts the id of FID n at index n - 1, and getLong reads SQL NULL as 0.
     */
    private static List<Long> budgetYearIds(String table) {
        return DB.query(DRP, new SqlBuilder().append("SELECT FBUDGETYEARID FROM " + table + " ORDER BY FID"), rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    /**
     * FID 5, at 2025-12-31 23:30, still gets 7001 although FENDDATE is 2025-12-31. FID 6, at
     * 2025-01-01 00:00, gets 7001 as well. FID 3 stays 0 because period 7003 lists only A.
     */
    @Test
    public void fillsRowsAtZeroWithThePeriodOfTheirDateInAllSixTables() {
        storePeriods();

        FixedBudgetYearHelper.fixedBillBudgetYear();

        for (String[] table : TABLES) {
            assertEquals(table[0], Arrays.asList(7001L, 7002L, 0L, 9L, 7001L, 7001L), budgetYearIds(table[0]));
        }
    }

    /**
     * The only period covers 2025, but its FUESTYPE is B without the commas, so every row keeps
     * its value.
     */
    @Test
    public void changesNothingWithoutAPeriodOfUseB() {
        execute("INSERT INTO T_OCDBD_ASSESS_PERIOD (FID, FPERIODYEAR, FBEGINDATE, FENDDATE, FUESTYPE) VALUES (?, ?, ?, ?, ?)",
                Collections.singletonList(new Object[]{7004L, 2025, Date.valueOf("2025-01-01"), Date.valueOf("2025-12-31"), "B"}));

        FixedBudgetYearHelper.fixedBillBudgetYear();

        for (String[] table : TABLES) {
            assertEquals(table[0], Arrays.asList(0L, 0L, 0L, 9L, 0L, 0L), budgetYearIds(table[0]));
        }
    }
}
