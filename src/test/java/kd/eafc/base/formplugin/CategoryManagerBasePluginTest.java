/*
 * Exercises the tree entry eafc_treeentryentity of the category manager form: adding a third-level
 * category from the toolbar, opening rows to edit or view, and deleting rows. Each test opens the
 * manager on the CategoryTree fixture, makes one tree row current with select, and then clicks
 * toolbar buttons or invokes operations. Child forms that the manager opens are reached through
 * getChildren in the order they were opened. The delete test also checks stored records with
 * QueryServiceHelper, so the rules on which rows may be removed are checked against storage as
 * well as against the grid.
 */
package kd.eafc.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.standin.FormView;
import kd.eafc.base.CategoryTree;

class CategoryManagerBasePluginTest {
    private static final String TREE = "eafc_treeentryentity";

    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
    }

    /**
     * Makes current the grid row whose id equals the given row's id. A row that is not in the grid
     * leaves the current index as it was, and the loop keeps scanning after a match.
     */
    private static void select(FormView view, DynamicObject row) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity(TREE);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getLong("id") == row.getLong("id")) {
                view.getModel().setEntryCurrentRowIndex(TREE, i);
            }
        }
    }

    @Test
    void treeToolbarAddsAThirdLevelCategoryUnderTheSelectedSecondLevelRow() {
        CategoryTree t = new CategoryTree();
        FormView manager = CategoryTree.open("eafc_category_manager", t.manager.getPkValue());
        // The first click has no chosen row and the second has the zdy row selected. Both give the
        // same tip and open no child form.
        manager.click("eafc_bar_add");
        select(manager, t.zdyRow);
        manager.click("eafc_bar_add");
        assertEquals(Arrays.asList("请选择二级分类的节点添加三级分类", "请选择二级分类的节点添加三级分类"), manager.getTips());
        assertTrue(manager.getChildren().isEmpty());

        select(manager, t.pzCatRow);
        manager.click("eafc_bar_add");
        // Clicking with the second-level pzCat row selected opens the edit form as child 0,
        // prefilled with pzCat as its parent and with the row's id as eafc_pid.
        FormView edit = manager.getChildren().get(0);
        assertEquals(t.pzCat.getPkValue(), edit.getModel().getDataEntity().getLong("eafc_category_par.id"));
        assertEquals(t.pzCatRow.getLong("id"), edit.getModel().getDataEntity().getLong("eafc_pid"));
        edit.getModel().setValue("eafc_category_code", "7");
        edit.getModel().setValue("fpy_busnum", "ZDY2");
        edit.getModel().setValue("eafc_category_description", "自定义二");
        edit.getModel().setValue("eafc_cata_show", true);
        assertTrue(edit.invokeOperation("save").isSuccess());

        // The save closes the child and refreshes the manager grid, which grows from six rows to
        // seven; the new row hangs under pzCatRow through its pid.
        assertTrue(edit.isClosed());
        DynamicObjectCollection rows = manager.getModel().getEntryEntity(TREE);
        assertEquals(7, rows.size());
        assertTrue(rows.stream().anyMatch(r -> "ZDY2".equals(r.getString("eafc_category.number"))
            && r.getLong("pid") == t.pzCatRow.getLong("id")));
    }

    @Test
    void entryEditAndViewOpenTheSelectedRowsRecord() {
        CategoryTree t = new CategoryTree();
        FormView manager = CategoryTree.open("eafc_category_manager", t.manager.getPkValue());
        select(manager, t.zdyRow);
        // Both operations act on the selected zdy row. Edit is invoked first, so it is child 0 and
        // view is child 1; only the edit form shows the OK button.
        manager.invokeOperation("entry_edit");
        manager.invokeOperation("entry_view");

        FormView edit = manager.getChildren().get(0);
        FormView look = manager.getChildren().get(1);
        assertEquals(t.zdyRow.getPkValue(), edit.getModel().getDataEntity().getPkValue());
        assertEquals(t.pzCat.getPkValue(), edit.getModel().getDataEntity().getLong("eafc_category_par.id"));
        assertTrue(edit.isVisible("eafc_btnok"));
        assertEquals(t.zdyRow.getPkValue(), look.getModel().getDataEntity().getPkValue());
        assertFalse(look.isVisible("eafc_btnok"));
    }

    @Test
    void deleteRemovesOnlyACustomThirdLevelCategoryWithoutData() {
        CategoryTree t = new CategoryTree();
        // A manager form opened with no stored record refuses delete and raises a tip.
        FormShowParameter unsaved = new FormShowParameter();
        unsaved.setFormId("eafc_category_manager");
        FormView newManager = FormView.open(unsaved);
        newManager.click("eafc_bar_delete");
        assertEquals(Arrays.asList("请先保存原单!!"), newManager.getTips());

        // A bill that references zdy makes that custom category count as holding data.
        DynamicObject bill = CategoryTree.save("eafc_bill", "eafc_business", t.zdy.getPkValue());
        FormView manager = CategoryTree.open("eafc_category_manager", t.manager.getPkValue());
        // Tries to delete each of the four fixture rows in turn, and the tips arrive in that
        // order. Nothing is removed: the zdy record survives and the grid keeps six rows.
        for (DynamicObject row : new DynamicObject[] {t.kuRow, t.pzCatRow, t.pzRow, t.zdyRow}) {
            select(manager, row);
            manager.click("eafc_bar_delete");
        }
        assertEquals(Arrays.asList("仅能删除自定义的三级分类!!", "仅能删除自定义的三级分类!!",
            "不能删除系统预置的三级分类!!", "自定义分类存在数据 不能删除!!"), manager.getTips());
        assertTrue(QueryServiceHelper.exists("eafc_category_edit", t.zdyRow.getPkValue()));
        assertEquals(6, manager.getModel().getEntryRowCount(TREE));

        // Once the bill is gone, zdy is still the selected row. Clicking delete again removes its
        // edit record and its business type, leaves the preset PZ type, drops one grid row and
        // adds no tip.
        DeleteServiceHelper.delete("eafc_bill", new QFilter("id", "=", bill.getPkValue()).toArray());
        manager.click("eafc_bar_delete");
        assertEquals(4, manager.getTips().size());
        assertFalse(QueryServiceHelper.exists("eafc_category_edit", t.zdyRow.getPkValue()));
        assertFalse(QueryServiceHelper.exists("eafc_business_type", t.zdy.getPkValue()));
        assertTrue(QueryServiceHelper.exists("eafc_business_type", t.pz.getPkValue()));
        assertEquals(5, manager.getModel().getEntryRowCount(TREE));
    }
}
