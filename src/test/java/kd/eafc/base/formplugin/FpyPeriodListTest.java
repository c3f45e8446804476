/*
 * Exercises the period outline list's delete and new actions. list() saves type 1 with the
 * consecutive outlines 2023, 2024 and 2025, keeps their ids, opens the list and optionally selects
 * a tree node: "全部" with id 0, or type 1. Deletion is checked through its order of gates: delete
 * permission, a type node, a selection, years that are consecutive and at one end, a confirmation,
 * then per-year reference checks; years() reads what is left in the outline entity and in
 * fpy_period.
 */
package kd.eafc.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.standin.Database;
import kd.bos.standin.ListView;

class FpyPeriodListTest {
    /**
     * Outline ids in year order, 2023 first; filled by list() and read by the select calls.
     */
    private final long[] outlines = new long[3];

    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
    }

    /** Type 1 with the outlines 2023, 2024 and 2025, each with one period. */
    private ListView list(String node) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("fpy_period_type");
        type.set("id", 1L);
        SaveServiceHelper.save(new DynamicObject[] {type});
        for (int i = 0; i < 3; i++) {
            DynamicObject outline = BusinessDataServiceHelper.newDynamicObject("fpy_periodoutline_tree");
            outline.set("group", type);
            outline.set("fpy_periodyear", 2023 + i);
            DynamicObject row = outline.getDynamicObjectCollection("fpy_period_entry").addNew();
            row.set("fpy_periodnumber", 1);
            row.set("fpy_isadjustperiod", false);
            SaveServiceHelper.saveOperate("fpy_periodoutline_tree", new DynamicObject[] {outline}, null);
            // The id is read after saveOperate, which gives the outline its id.
            outlines[i] = outline.getLong("id");
        }
        ListView list = ListView.open("fpy_periodoutline_tree");
        if (node != null) {
            Map<String, Object> selected = new HashMap<>();
            // Any other text than "全部" gives id 1, the saved type.
            selected.put("id", "全部".equals(node) ? 0L : 1L);
            selected.put("text", node);
            ((TreeView) list.getControl("treeview")).getTreeState().getSelectedNodes().add(selected);
        }
        return list;
    }

    private static List<Object> years(String entity) {
        // Sorted by year, so whole lists can be compared in order.
        return QueryServiceHelper.query(entity, "fpy_periodyear", null, "fpy_periodyear").stream()
            .map(o -> o.get("fpy_periodyear")).collect(java.util.stream.Collectors.toList());
    }

    @Test
    void deleteAsksThenDeletesUnreferencedOutlinesAndReportsTheOthers() {
        ListView list = list("类型1");
        // Grants user 1 the permission item the delete checks, on organization 0; without it the
        // delete stops with a permission error.
        PermissionServiceHelper.grant(1L, "fpy_periodoutline_tree", "4715e1f1000000ac", 0L);
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("fpy_test_periodref");
        // The asserted message shows this reference record blocks the 2025 outline, so of 2024 and
        // 2025 only 2024 is deleted.
        ref.set("fpy_refperiod", 120250010L);
        SaveServiceHelper.save(new DynamicObject[] {ref});
        list.select(outlines[1], outlines[2]);
        list.click("delete_btn");
        assertEquals(Collections.singletonList("确认是否删除？"), list.getConfirms());
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(Arrays.asList(2023, 2025), years("fpy_periodoutline_tree"));
        // Deleting an outline also removes its fpy_period rows.
        assertEquals(Arrays.asList(2023, 2025), years("fpy_period"));
        assertEquals(Collections.singletonList("删除期间有年度被引用无法删除。\n期间引用单引用了2025年度的期间明细，不能删除。\n"),
            list.getMessages());
        assertEquals(Collections.singletonList("删除成功。"), list.getSuccesses());
        assertTrue(list.getSelectedRows().isEmpty());
    }

    @Test
    void aReferenceCheckThatFailsKeepsTheOutline() {
        ListView list = list("类型1");
        PermissionServiceHelper.grant(1L, "fpy_periodoutline_tree", "4715e1f1000000ac", 0L);
        // Registers a reference whose field makes the reference check fail; the outline is then
        // kept and reported as referenced, and the finally block removes the row so later tests
        // are unaffected.
        Database.update("insert into t_meta_objecttyperef values (?, ?, ?, ?)", "fpy_period_type", "tk_fpy_period_type",
            "fk_missing", "fpy_period");
        try {
            list.select(outlines[2]);
            list.click("delete_btn");
            list.answerConfirm(MessageBoxResult.Yes);
        } finally {
            Database.update("delete from t_meta_objecttyperef where FFieldName = ?", "fk_missing");
        }
        assertEquals(Arrays.asList(2023, 2024, 2025), years("fpy_periodoutline_tree"));
        assertEquals(Arrays.asList(2023, 2024, 2025), years("fpy_period"));
        assertTrue(list.getMessages().get(0).startsWith("删除期间有年度被引用无法删除。\n"));
        assertTrue(list.getSuccesses().isEmpty());
    }

    @Test
    void deleteIsRefusedWithoutPermissionTypeSelectionOrAnEndOfTheYears() {
        // Under "全部", a delete first fails on permission and, once granted, on the missing type
        // node.
        ListView all = list("全部");
        all.select(outlines[2]);
        all.click("delete_btn");
        assertEquals(Collections.singletonList("无“会计期间”的“删除”权限，请联系管理员。"), all.getErrors());
        PermissionServiceHelper.grant(1L, "fpy_periodoutline_tree", "4715e1f1000000ac", 0L);
        all.click("delete_btn");
        // This list has no node selected; its deletes pass the type check and stop at the
        // selection rules.
        ListView list = ListView.open("fpy_periodoutline_tree");
        list.click("delete_btn");
        // 2023 and 2025 skip 2024, so the batch is not consecutive.
        list.select(outlines[0], outlines[2]);
        list.click("delete_btn");
        list.clearSelection();
        // 2024 alone has years both before and after it.
        list.select(outlines[1]);
        list.click("delete_btn");
        assertEquals(Collections.singletonList("请选择会计期间类型"), all.getTips());
        assertEquals(Arrays.asList("请选择要执行的数据。", "删除失败，批量删除时，只允许从前往后/从后往前删除年度连续的会计期间。",
            "删除失败，所选中的会计期间之前/之后还存在会计期间，请依年度从前往后/从后往前删除。"), list.getTips());
        // No refused delete reaches the confirmation.
        assertTrue(all.getConfirms().isEmpty() && list.getConfirms().isEmpty());
        assertEquals(Arrays.asList(2023, 2024, 2025), years("fpy_periodoutline_tree"));
    }

    @Test
    void newNeedsATypeNode() {
        // Neither no node nor a "全部" node without an id lets "new" open a form.
        ListView none = list(null);
        none.invokeOperation("new");
        ListView all = ListView.open("fpy_periodoutline_tree");
        Map<String, Object> node = new HashMap<>();
        node.put("text", "全部");
        ((TreeView) all.getControl("treeview")).getTreeState().getSelectedNodes().add(node);
        all.invokeOperation("new");
        assertEquals(Collections.singletonList("请选择会计期间类型"), none.getTips());
        assertEquals(none.getTips(), all.getTips());
        assertTrue(none.getChildren().isEmpty() && all.getChildren().isEmpty());
    }
}
