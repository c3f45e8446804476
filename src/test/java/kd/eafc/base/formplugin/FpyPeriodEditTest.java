/*
 * Exercises the period outline edit form end to end. Helpers save period types and finished yearly
 * outlines into the cleared database, open a new outline from the list with a type selected in its
 * tree, and render the entry rows, columns and header dates as short strings so whole rows can be
 * compared at once. Each test then checks one area by reading the model and the form's tips:
 * period generation, regeneration after edits, inserting and deleting adjust periods, moving
 * custom dates, and refused saves.
 */
package kd.eafc.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.FormView;
import kd.bos.standin.ListView;

class FpyPeriodEditTest {
    /**
     * Key of the period entry; every row read, row count and current-row call goes through it.
     */
    private static final String E = "fpy_period_entry";

    @BeforeEach
    void clean() {
        // Each test saves its own types under ids such as 1 and 2, so leftovers from another test
        // would collide with them or change which year the form proposes.
        kd.bos.standin.Database.clear();
    }

    /**
     * The three codes are stored as strings and read by the form; for example, adjust type "1"
     * with times "0" yields no adjust periods, and generate type "4" is the one with an editable
     * period count.
     */
    private static void type(long id, String adjustType, String times, String generateType) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("fpy_period_type");
        type.set("id", id);
        type.set("fpy_adjusttype", adjustType);
        type.set("fpy_times", times);
        type.set("fpy_generatetype", generateType);
        SaveServiceHelper.save(new DynamicObject[] {type});
    }

    private static Date day(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        // Without clear() the current time of day would stay in the Calendar, and begin dates
        // would not print or compare as midnight; month - 1 because Calendar months start at 0, so
        // day(2025, 2, 1) is 1 February.
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    /** A stored outline of a year from the 1st of the month, with its one period "year年1期". */
    private static void outline(long type, int year, int month) {
        DynamicObject outline = BusinessDataServiceHelper.newDynamicObject("fpy_periodoutline_tree");
        outline.set("group", BusinessDataServiceHelper.loadSingle(type, "fpy_period_type"));
        outline.set("fpy_periodyear", year);
        outline.set("fpy_outlinebegindate", day(year, month, 1));
        // Ends one second before the next year's start, e.g. outline(1, 2023, 4) ends 2024-03-31
        // 23:59:59, so a following year starts on 20240401.
        outline.set("fpy_outlineenddate", new Date(day(year + 1, month, 1).getTime() - 1000));
        DynamicObject row = outline.getDynamicObjectCollection(E).addNew();
        row.set("fpy_periodnumber", 1);
        row.set("fpy_isadjustperiod", false);
        row.set("fpy_periodname", year + "年1期");
        SaveServiceHelper.saveOperate("fpy_periodoutline_tree", new DynamicObject[] {outline}, null);
    }

    /** "new" on the list with the type selected in its tree; a year other than null is then chosen. */
    private static FormView create(long type, String year) {
        ListView list = ListView.open("fpy_periodoutline_tree");
        Map<String, Object> node = new HashMap<>();
        node.put("id", type);
        node.put("text", "类型");
        ((TreeView) list.getControl("treeview")).getTreeState().getSelectedNodes().add(node);
        list.invokeOperation("new");
        // The list is freshly opened, so the new form is its only child.
        FormView form = list.getChildren().get(0);
        // With null the form keeps the year it proposes itself, which for a type with stored
        // outlines is the year after the latest one.
        if (year != null) {
            form.getModel().setValue("fpy_periodyear1", year);
        }
        return form;
    }

    private static String fmt(Object date) {
        // yyyyMMdd drops the time, so an end of 23:59:59 prints as its day; the cast fails on any
        // value that is not a Date.
        return new SimpleDateFormat("yyyyMMdd").format((Date) date);
    }

    private static String dates(FormView form) {
        IDataModel m = form.getModel();
        return fmt(m.getValue("fpy_outlinebegindate")) + "-" + fmt(m.getValue("fpy_outlineenddate"));
    }

    private static String row(FormView form, int i) {
        DynamicObject r = form.getModel().getEntryEntity(E).get(i);
        // Renders "number name begin-end qQuarter", with " A" for an adjust row, e.g. "13
        // 2024年13期(调整) 20250331-20250331 q4 A".
        return r.get("fpy_periodnumber2") + " " + r.get("fpy_periodname") + " " + fmt(r.get("fpy_begindate")) + "-"
            + fmt(r.get("fpy_enddate")) + " q" + r.get("fpy_periodquarter") + (r.getBoolean("fpy_isadjustperiod") ? " A" : "");
    }

    private static List<String> column(FormView form, String field) {
        // String.valueOf turns a missing value into "null" instead of failing.
        return form.getModel().getEntryEntity(E).stream().map(r -> String.valueOf(r.get(field)))
            .collect(Collectors.toList());
    }

    private static void select(FormView form, int row) {
        // The insert and delete adjust buttons act on this current row.
        form.getModel().setEntryCurrentRowIndex(E, row);
    }

    @Test
    void newOutlineContinuesTheLatestYearAndGeneratesItsPeriodsThatLoadOnceSaved() {
        // Generate type "1", adjust type "2" with times "1": twelve monthly periods plus one
        // adjust period, 13 rows.
        type(1, "2", "1", "1");
        outline(1, 2023, 4);
        FormView form = create(1, null);
        IDataModel m = form.getModel();
        // Both year fields hold 2024, one after the stored 2023 outline.
        assertEquals("2024 2024", m.getValue("fpy_periodyear") + " " + m.getValue("fpy_periodyear1"));
        assertEquals("20240401-20250331", dates(form));
        assertEquals(13, m.getEntryRowCount(E));
        assertEquals("1 2024年1期 20240401-20240430 q1", row(form, 0));
        assertEquals("12 2024年12期 20250301-20250331 q4", row(form, 11));
        // The adjust period covers only the last day of the last period and is numbered after it.
        assertEquals("13 2024年13期(调整) 20250331-20250331 q4 A", row(form, 12));
        // The begin date that follows the stored outline is shown disabled.
        assertFalse(form.isEnabled("fpy_outlinebegindate"));

        // A successful save returns a value; refused saves in the other tests return null.
        assertNotNull(form.click("save_btn"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fpy_periodoutline_tree");
        parameter.setPkId(m.getDataEntity().getPkValue());
        FormView stored = FormView.open(parameter);
        // Reopening by primary key must show the same 13 rows, so generated values survive save
        // and load.
        for (int i = 0; i < 13; i++) {
            assertEquals(row(form, i), row(stored, i));
        }
    }

    @Test
    void periodsFollowTheGenerateAndAdjustTypes() {
        // Type 1 puts an adjust period after each quarter end and one after the last period (12 +
        // 4 = 16 rows), type 2 makes weekly periods without adjust periods, type 3 makes 30-day
        // periods with two closing adjust periods, and type 4 is custom.
        type(1, "3", "2", "1");
        type(2, "1", "0", "3");
        type(3, "2", "2", "2");
        type(4, "2", "1", "4");
        FormView quarter = create(1, "2025");
        assertEquals(Arrays.asList("1", "2", "3", "3(调整)", "4", "5", "6", "6(调整)", "7", "8", "9", "9(调整)", "10",
            "11", "12", "13"), column(quarter, "fpy_periodnumber2"));
        assertEquals("3(调整) 2025年3期(调整) 20250331-20250331 q1 A", row(quarter, 3));
        assertEquals("13 2025年13期(调整) 20251231-20251231 q4 A", row(quarter, 15));

        FormView week = create(2, "2025");
        // 52 seven-day periods; the last, 24 to 31 December, takes the remaining eight days.
        assertEquals(52, week.getModel().getEntryRowCount(E));
        assertEquals("2 2025年2期 20250108-20250114 q1", row(week, 1));
        assertEquals("52 2025年52期 20251224-20251231 q4", row(week, 51));

        FormView month = create(3, "2025");
        assertEquals(14, month.getModel().getEntryRowCount(E));
        // 30-day periods: period 1 is 20250101-20250130, period 2 is 20250131-20250301, and period
        // 12 takes the rest of the year.
        assertEquals("2 2025年2期 20250131-20250301 q1", row(month, 1));
        assertEquals("12 2025年12期 20251127-20251231 q4", row(month, 11));
        assertEquals("14 2025年14期(调整) 20251231-20251231 q4 A", row(month, 13));
        // The period count is locked for this generate type and editable for the custom one.
        assertFalse(month.isEnabled("fpy_period"));

        FormView custom = create(4, "2025");
        assertTrue(custom.isEnabled("fpy_period"));
        // 25 rows are 24 periods plus the one adjust period; 365 days give 15-day periods, so
        // period 24 starts on day 1 + 23 × 15 = 346, 12 December, and runs to year end.
        custom.getModel().setValue("fpy_period", 25);
        assertEquals(25, custom.getModel().getEntryRowCount(E));
        assertEquals("24 2025年24期 20251212-20251231 q4", row(custom, 23));
        custom.getModel().setValue("fpy_period", 400);
        // 400 is cut to 366, the 365 days of 2025 plus the one default adjust period, and the tip
        // states that limit.
        assertEquals(366, custom.getModel().getValue("fpy_period"));
        assertEquals(Collections.singletonList("一个会计期间至少为一天，会计期间数不得多于当年天数和默认调整期数之和。"), custom.getTips());
    }

    @Test
    void changingTheYearTheDatesOrTheTypeRegeneratesThePeriods() {
        type(1, "1", "0", "2");
        type(2, "1", "0", "2");
        outline(2, 2030, 1);
        FormView form = create(1, "2025");
        IDataModel m = form.getModel();
        assertEquals("20250101-20251231", dates(form));
        assertEquals("1 2025年1期 20250101-20250130 q1", row(form, 0));
        // A new begin date moves the end to one year later less a day, and the 30-day periods
        // restart from 1 February.
        m.setValue("fpy_outlinebegindate1", day(2025, 2, 1));
        assertEquals("20250201-20260131", dates(form));
        assertEquals("1 2025年1期 20250201-20250302 q1", row(form, 0));
        // A shorter year shrinks the periods: 333 days over 12 gives 27 days, 0201-0227, and
        // period 12 starts at 1 February + 11 × 27 days, 25 November, taking the rest.
        m.setValue("fpy_outlineenddate", day(2025, 12, 31));
        assertEquals("1 2025年1期 20250201-20250227 q1", row(form, 0));
        assertEquals("12 2025年12期 20251125-20251231 q4", row(form, 11));
        // Type 2 has a stored 2030 outline, so switching to it moves the year to 2031 and
        // regenerates dates and periods.
        m.setValue("group", 2L);
        assertEquals("2031", m.getValue("fpy_periodyear1"));
        assertEquals("20310101-20311231", dates(form));
        assertEquals("1 2031年1期 20310101-20310130 q1", row(form, 0));
    }

    @Test
    void adjustPeriodsAreInsertedAfterAQuarterEndOrTheLastPeriodAndDeletedFromTheEnd() {
        type(1, "3", "2", "1");
        FormView form = create(1, "2025");
        IDataModel m = form.getModel();
        // With every row removed, the insert and delete clicks that follow are both refused with
        // the "generate first" tip.
        m.deleteEntryData(E);
        form.click("fpy_insertadjust");
        form.click("fpy_deleteadjust");
        form.click("fpy_generateperiod_btn");
        assertEquals(16, m.getEntryRowCount(E));
        // No row is current yet, so this delete is refused with the "select a row" tip.
        form.click("fpy_deleteadjust");
        select(form, 0);
        // Row 0 is a regular period, which cannot be deleted as an adjust row.
        form.click("fpy_deleteadjust");
        // Row 0 is not a quarter end, so no adjust period may follow it.
        form.click("fpy_insertadjust");
        select(form, 3);
        // Row 3 is already the first quarter's adjust period, and a quarter end takes only one.
        form.click("fpy_insertadjust");
        select(form, 7);
        // Row 7 is "6(调整)"; deleting it leaves 15 rows and moves period 7 up to row 7.
        form.click("fpy_deleteadjust");
        assertEquals(15, m.getValue("fpy_period"));
        assertEquals("7 2025年7期 20250701-20250731 q3", row(form, 7));
        select(form, 6);
        // Period 6 ends a quarter and lost its adjust period, so the insert puts "6(调整)" back on
        // its last day.
        form.click("fpy_insertadjust");
        assertEquals("6(调整) 2025年6期(调整) 20250630-20250630 q2 A", row(form, 7));
        // Rows 15 and 16 add the closing adjust periods 14 and 15; the click on row 17 would add a
        // fourth and is refused, as at most three may follow the last period.
        for (int i = 15; i < 18; i++) {
            select(form, i);
            form.click("fpy_insertadjust");
        }
        assertEquals("14 2025年14期(调整) 20251231-20251231 q4 A", row(form, 16));
        assertEquals(18, m.getValue("fpy_period"));
        select(form, 16);
        // Row 16 holds "14", not the last closing adjust period, so it cannot be deleted.
        form.click("fpy_deleteadjust");
        String notAfter = "只有选中每季季末或者最后一期才能增加调整期，且每季季末只能增加一个调整期，而期末调整期最多增加三个。";
        assertEquals(Arrays.asList("请先生成调整期。", "请先生成调整期。", "请先选中行。", "只能删除调整期分录。", notAfter, notAfter,
            notAfter, "最后一期之后的调整期只能删除最后的调整期。"), form.getTips());

        assertNotNull(form.click("save_btn"));
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("fpy_periodoutline_tree");
        parameter.setPkId(m.getDataEntity().getPkValue());
        // The stored numbering, adjust periods included, matches the form after save.
        assertEquals(column(form, "fpy_periodnumber2"), column(FormView.open(parameter), "fpy_periodnumber2"));
    }

    @Test
    void customizedDatesMoveTheirNeighboursAndAreCheckedBeforeSave() {
        type(1, "2", "1", "4");
        FormView form = create(1, "2025");
        IDataModel m = form.getModel();
        // Changing period 1's end moves period 2's begin to the next day, and the end is kept at
        // 23:59:59 of the chosen day.
        m.setValue("fpy_enddate", day(2025, 2, 10), 0);
        assertEquals("1 2025年1期 20250101-20250210 q1", row(form, 0));
        assertEquals("23:59:59 20250211", new SimpleDateFormat("HH:mm:ss").format(m.getValue("fpy_enddate", 0)) + " "
            + fmt(m.getValue("fpy_begindate", 1)));
        // A new begin for row 2 pulls row 1's end back to the day before.
        m.setValue("fpy_begindate", day(2025, 3, 20), 2);
        assertEquals("2 2025年2期 20250211-20250319 q1", row(form, 1));
        m.setValue("fpy_enddate", day(2025, 12, 30), 11);
        // The adjust row follows the last regular period's end to 30 December, and the save is
        // refused because it no longer matches the outline end.
        assertEquals("13 2025年13期(调整) 20251230-20251230 q4 A", row(form, 12));
        assertNull(form.click("save_btn"));
        m.setValue("fpy_enddate", day(2025, 12, 31), 11);
        // Row 1 now begins on 25 March after its end of 19 March; row 0 still shrinks to 24 March,
        // but the save is refused.
        m.setValue("fpy_begindate", day(2025, 3, 25), 1);
        assertEquals("1 2025年1期 20250101-20250324 q1", row(form, 0));
        assertNull(form.click("save_btn"));
        assertEquals(Arrays.asList("最后一期非调整期的结束日期与基本信息中的结束日期不一致。", "每一期明细期间的开始日期不能大于结束日期。"),
            form.getTips());
    }

    @Test
    void saveIsRefusedUntilCountsDatesYearsAndNamesHold() {
        type(1, "2", "1", "1");
        outline(1, 2024, 1);
        outline(1, 2026, 1);
        // 2030 leaves a gap after the stored 2026, so the save is refused as adding across years.
        FormView form = create(1, "2030");
        IDataModel m = form.getModel();
        assertNull(form.click("save_btn"));
        m.setValue("fpy_periodyear1", "2025");
        assertEquals("20250101-20251231", dates(form));
        // 30 December does not join the stored 2026 outline's start on 1 January, so the save is
        // refused.
        m.setValue("fpy_outlineenddate", day(2025, 12, 30));
        assertNull(form.click("save_btn"));
        m.setValue("fpy_outlineenddate", day(2025, 12, 31));
        // The stored 2024 outline already uses this period name.
        m.setValue("fpy_periodname", "2024年1期", 0);
        assertNull(form.click("save_btn"));
        m.setValue("fpy_periodname", "", 0);
        assertNull(form.click("save_btn"));
        m.setValue("fpy_periodname", "2025年1期", 0);
        // Row 0 no longer begins on the outline's begin date.
        m.setValue("fpy_begindate", day(2025, 1, 2), 0);
        assertNull(form.click("save_btn"));
        m.deleteEntryRow(E, 0);
        assertNull(form.click("save_btn"));
        assertEquals(12, m.getValue("fpy_period"));
        // With no rows left, the save asks for generation first.
        m.deleteEntryData(E);
        assertNull(form.click("save_btn"));
        m.setValue("fpy_periodyear1", "2027");
        // A begin on the 15th is refused because only the custom generate type may start a year on
        // another day than the 1st.
        m.setValue("fpy_outlinebegindate1", day(2027, 1, 15));
        assertNull(form.click("save_btn"));
        assertEquals(Arrays.asList("不允许跨年增加会计期间。", "会计期间的结束日期应该与下一年度的开始日期保持连续。", "期间明细名称不唯一。",
            "期间名称不能为空。", "会计期间明细里的开始日期和基本信息中的开始日期不一致。", "会计期间数不等于期间明细分录数量。",
            "请先进行会计期间生成操作。", "只有当生成方式为自定义时，开始日期才可以定义到非1号日期"), form.getTips());
        // Only the two outlines saved by outline() exist, so none of the refused saves wrote
        // anything.
        assertEquals(2, QueryServiceHelper.query("fpy_periodoutline_tree", "id", null).size());
    }
}
