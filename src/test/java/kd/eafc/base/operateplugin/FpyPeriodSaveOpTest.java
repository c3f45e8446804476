/*
 * Checks the save operation of the period outline entity: saving an outline writes one period row
 * per entry, and a later save replaces the stored rows with those left in the outline. Periods
 * that another record references cannot be dropped, nor can their outline's year change. A
 * reference check that itself fails aborts the save. outline() builds an unsaved outline over a
 * stored type, save() runs the platform save operation, and periods() renders the stored periods
 * in id order so whole tables compare as lists. Each test starts from an emptied in-memory
 * database.
 */
package kd.eafc.base.operateplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Database;

class FpyPeriodSaveOpTest {
    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
    }

    /** A stored type 2 and a new 2025 outline of it with periods 1, 3, 3 (adjust), 12 and 13 (adjust). */
    private static DynamicObject outline() {
        // The type must be stored before the outline so that loadSingle(2L, ...) below finds it;
        // its id 2 becomes the leading digit of every period id the save derives.
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("fpy_period_type");
        type.set("id", 2L);
        type.set("fpy_generatetype", "1");
        SaveServiceHelper.save(new DynamicObject[] {type});
        DynamicObject outline = BusinessDataServiceHelper.newDynamicObject("fpy_periodoutline_tree");
        // The group is the type as read back from storage, not the unsaved object built above.
        outline.set("group", BusinessDataServiceHelper.loadSingle(2L, "fpy_period_type"));
        outline.set("fpy_periodyear", 2025);
        DynamicObjectCollection rows = outline.getDynamicObjectCollection("fpy_period_entry");
        // Each triple is {period number, adjusting flag (1 = adjusting), calendar month}; the
        // adjusting period 13 still falls in month 12.
        int[][] periods = {{1, 0, 1}, {3, 0, 3}, {3, 1, 3}, {12, 0, 12}, {13, 1, 12}};
        for (int[] p : periods) {
            DynamicObject row = rows.addNew();
            row.set("fpy_periodnumber", p[0]);
            row.set("fpy_isadjustperiod", p[1] == 1);
            row.set("fpy_periodname", "2025年" + p[0] + "期" + (p[1] == 1 ? "(调整)" : ""));
            Calendar c = Calendar.getInstance();
            // clear() drops the current time of day, so both dates are midnight on the first of
            // the month.
            c.clear();
            // Calendar months are zero-based, so month 12 is passed as 11.
            c.set(2025, p[2] - 1, 1);
            row.set("fpy_begindate", c.getTime());
            row.set("fpy_enddate", c.getTime());
            // The quarter comes from the month: month 1 gives 3/3 = 1, month 3 gives 5/3 = 1,
            // month 12 gives 14/3 = 4.
            row.set("fpy_periodquarter", (p[2] + 2) / 3);
        }
        return outline;
    }

    private static List<String> periods() {
        List<String> result = new ArrayList<>();
        for (DynamicObject p : QueryServiceHelper.query("fpy_period",
            "id,fpy_number,fpy_name,fpy_periodyear,fpy_periodoutline,fpy_periodtype", null, "id")) {
            // Each period becomes "id number name year typeId", so one string comparison covers
            // all five fields.
            result.add(p.getLong("id") + " " + p.get("fpy_number") + " " + p.get("fpy_name") + " "
                + p.get("fpy_periodyear") + " " + p.getLong("fpy_periodtype"));
        }
        return result;
    }

    private static OperationResult save(DynamicObject outline) {
        return SaveServiceHelper.saveOperate("fpy_periodoutline_tree", new DynamicObject[] {outline}, null);
    }

    @Test
    void saveWritesThePeriodsOfTheOutlineAndReplacesTheOldOnes() {
        DynamicObject outline = outline();
        assertTrue(save(outline).isSuccess());
        // The id is assigned by the save, so it is read only after the save succeeds.
        long id = outline.getLong("id");
        // The save also fills the text field fpy_periodyear1 from the numeric year.
        assertEquals("2025", QueryServiceHelper.queryOne("fpy_periodoutline_tree", "fpy_periodyear1",
            new QFilter("id", "=", id).toArray()).getString("fpy_periodyear1"));
        // An id joins type 2, year 2025, the three-digit period number and the adjusting flag:
        // period 13 adjusting gives 2|2025|013|1 = 220250131. Period 13 gets the number 2025-13T,
        // while the adjusting period 3 keeps 2025-03.
        assertEquals(java.util.Arrays.asList("220250010 2025-01 2025年1期 2025 2",
            "220250030 2025-03 2025年3期 2025 2", "220250031 2025-03 2025年3期(调整) 2025 2",
            "220250120 2025-12 2025年12期 2025 2", "220250131 2025-13T 2025年13期(调整) 2025 2"), periods());
        // All five rows point back at the outline, which is what lets a later save find and
        // replace them.
        assertEquals(5, QueryServiceHelper.query("fpy_period", "id",
            new QFilter("fpy_periodoutline", "=", id).toArray()).size());

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "fpy_periodoutline_tree");
        // Index 4 is the adjusting period 13; saving without it must delete its stored period.
        stored.getDynamicObjectCollection("fpy_period_entry").remove(4);
        assertTrue(save(stored).isSuccess());
        assertEquals(4, periods().size());
        assertTrue(periods().get(3).startsWith("220250120 "));
    }

    @Test
    void referencedPeriodsKeepTheirYearAndRow() {
        DynamicObject outline = outline();
        save(outline);
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("fpy_test_periodref");
        // 220250120 is the id of period 12 (type 2, year 2025, period 012, not adjusting), so this
        // record references that period.
        ref.set("fpy_refperiod", 220250120L);
        SaveServiceHelper.save(new DynamicObject[] {ref});
        List<String> before = periods();

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(outline.getPkValue(), "fpy_periodoutline_tree");
        // Index 3 is period 12, the referenced one.
        stored.getDynamicObjectCollection("fpy_period_entry").remove(3);
        OperationResult dropped = save(stored);
        // The refusal comes back as a single error naming the period and the referencing entity,
        // not as an exception.
        assertEquals(Collections.singletonList("无法从期间明细分录中删除2025年12期期，2025年12期已被期间引用单引用"),
            dropped.getErrors());

        stored = BusinessDataServiceHelper.loadSingle(outline.getPkValue(), "fpy_periodoutline_tree");
        // Changing the year would move referenced periods to another year, so this is refused as
        // well.
        stored.set("fpy_periodyear", 2026);
        assertEquals(Collections.singletonList("2025年期间已被期间引用单引用，无法修改会计年度"), save(stored).getErrors());
        // Neither refused save may have touched the stored periods.
        assertEquals(before, periods());

        // a reference check that fails refuses the save
        Database.update("insert into t_meta_objecttyperef values (?, ?, ?, ?)", "fpy_period_type", "tk_fpy_period_type",
            "fk_missing", "fpy_period");
        try {
            DynamicObject failing = BusinessDataServiceHelper.loadSingle(outline.getPkValue(), "fpy_periodoutline_tree");
            failing.getDynamicObjectCollection("fpy_period_entry").remove(0);
            assertThrows(KDBizException.class, () -> save(failing));
        } finally {
            // The entry is removed in finally so that the later steps run against the normal set
            // of references even if the assertion fails.
            Database.update("delete from t_meta_objecttyperef where FFieldName = ?", "fk_missing");
        }
        assertEquals(before, periods());

        // an unreferenced row may go
        stored = BusinessDataServiceHelper.loadSingle(outline.getPkValue(), "fpy_periodoutline_tree");
        // Index 0 is period 1, which nothing references.
        stored.getDynamicObjectCollection("fpy_period_entry").remove(0);
        assertTrue(save(stored).isSuccess());
        // subList(1, 5) is the earlier list without period 1; the other four rows keep their ids.
        assertEquals(before.subList(1, 5), periods());
    }
}
