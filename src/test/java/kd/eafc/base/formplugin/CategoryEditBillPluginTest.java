/*
 * Drives the category edit form eafc_category_edit through FormView to check what its plugin does
 * when a record opens, when fields change and when it saves. The @BeforeEach step clears the
 * Database, and each test then builds a CategoryTree fixture. A test opens either a new record
 * through openNew, which passes the parent scheme, bill and entry ids as custom parameters, or a
 * stored tree row through CategoryTree.open. Assertions read back model values, the visibility and
 * enablement of controls, and the tips the form raised, so they fix both the data defaults and the
 * UI state for each category level.
 */
package kd.eafc.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.standin.FormView;
import kd.eafc.base.CategoryTree;

class CategoryEditBillPluginTest {
    private static final String EDIT = "eafc_category_edit";

    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
    }

    /**
     * Opens the edit form in ADDNEW status with the custom parameters a manager form would pass.
     * isManagerAdd is the constant string "true". parentCateTypeId arrives as given, so an empty
     * string stands for a missing parent scheme.
     */
    private static FormView openNew(Object parentCateTypeId, Object billId, Object entryId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(EDIT);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParam("parentCateTypeId", parentCateTypeId);
        parameter.setCustomParam("isManagerAdd", "true");
        parameter.setCustomParam("parentBillId", billId);
        parameter.setCustomParam("parentEntryId", entryId);
        return FormView.open(parameter);
    }

    @Test
    void aNewRecordTakesItsParentSchemeAndRowFromTheCaller() {
        CategoryTree t = new CategoryTree();
        // The parent scheme id goes in as a String built with String.valueOf, while the bill and
        // entry ids stay as their pk values.
        FormView view = openNew(String.valueOf(t.pzCat.getPkValue()), t.manager.getPkValue(), t.pzCatRow.getPkValue());
        DynamicObject data = view.getModel().getDataEntity();
        assertEquals("eafc_category", data.getString("eafc_par_category_level"));
        assertEquals("PZ", data.getString("eafc_category_par.number"));
        assertEquals("eafc_business_type", data.getString("eafc_category_type"));
        assertEquals(t.manager.getPkValue(), data.getLong("eafc_billid"));
        assertEquals(t.pzCatRow.getPkValue(), data.getLong("eafc_pid"));
        assertEquals("customBill.ftl", data.getString("fpy_im_template"));
        // A new record with all three parameters set raises no tip.
        assertEquals(Collections.emptyList(), view.getTips());

        // With an empty parent scheme id the form raises one tip and leaves the category type
        // blank, where the full case set it to eafc_business_type.
        FormView noParent = openNew("", t.manager.getPkValue(), t.pzCatRow.getPkValue());
        assertEquals(Arrays.asList("请选择二级分类"), noParent.getTips());
        assertEquals("", noParent.getModel().getValue("eafc_category_type"));
    }

    @Test
    void fieldsAreHiddenPerLevel() {
        CategoryTree t = new CategoryTree();
        // Opens the same form on four fixture rows (ku, pzCat, pz and zdy), which the assertions
        // treat as different levels of the tree.
        FormView ku = CategoryTree.open(EDIT, t.kuRow.getPkValue());
        FormView pzCat = CategoryTree.open(EDIT, t.pzCatRow.getPkValue());
        FormView pz = CategoryTree.open(EDIT, t.pzRow.getPkValue());
        FormView zdy = CategoryTree.open(EDIT, t.zdyRow.getPkValue());

        assertFalse(ku.isVisible("eafc_cata_show"));
        assertFalse(ku.isVisible("eafc_cycle"));
        assertTrue(pzCat.isVisible("eafc_cata_show"));
        assertFalse(pzCat.isVisible("eafc_cycle"));
        // the preset PZ itself: its cycle shows, its separate storage and custom panel do not
        assertTrue(pz.isVisible("eafc_cycle"));
        assertFalse(pz.isVisible("eafc_isseparate"));
        assertFalse(pz.isVisible("eafc_flexpanelap_cusbus"));
        assertTrue(pz.isEnabled("eafc_flexpanelap_aggr"));
        // a custom child of PZ
        assertFalse(zdy.isVisible("eafc_cycle"));
        assertFalse(zdy.isVisible("eafc_isseparate"));
        // The rule for the custom child is the reverse of the rule for the preset PZ: here the
        // aggregation panel is disabled and the custom panel is shown.
        assertFalse(zdy.isEnabled("eafc_flexpanelap_aggr"));
        assertTrue(zdy.isVisible("eafc_flexpanelap_cusbus"));
    }

    @Test
    void aStoredBusinessTypeShowsItsIntegrationFields() {
        CategoryTree t = new CategoryTree();
        FormView zdy = CategoryTree.open(EDIT, t.zdyRow.getPkValue());
        IDataModel model = zdy.getModel();
        // The form number, layout and business number come from the stored business type when the
        // form opens.
        assertEquals("eafc_bill", model.getValue("eafc_formnumber"));
        assertEquals("L1", model.getValue("fpy_layout_pre"));
        assertEquals("ZDY", model.getValue("fpy_busnum"));
        assertEquals("customBill.ftl", model.getValue("fpy_im_template"));
        // A custom type whose template is blank gets customBill.ftl filled in and raises exactly
        // one tip.
        assertEquals(Arrays.asList("集成平台模板值为空,自动录入默认值,请手动保存更新"), zdy.getTips());

        // a preset business type keeps its blank template without a tip
        FormView pz = CategoryTree.open(EDIT, t.pzRow.getPkValue());
        assertEquals("eafc_voucher", pz.getModel().getValue("eafc_formnumber"));
        assertEquals("", pz.getModel().getValue("fpy_im_template"));
        assertEquals(Collections.emptyList(), pz.getTips());
    }

    @Test
    void aStoredBusinessTypeWithoutItsOwnCategoryTakesTheDefaultTemplate() {
        CategoryTree t = new CategoryTree();
        // Saves a business-type row whose parent is pzCat but which sets no eafc_category of its
        // own, so no template can be read from that category.
        DynamicObject row = CategoryTree.save(EDIT, "eafc_billid", t.manager.getPkValue(), "eafc_pid", t.pzCatRow.getPkValue(),
            "eafc_category_type", "eafc_business_type", "eafc_par_category_level", "eafc_category", "eafc_category_par", t.pzCat);
        assertEquals("customBill.ftl", CategoryTree.open(EDIT, row.getPkValue()).getModel().getValue("fpy_im_template"));
    }

    @Test
    void linkedFieldsFollowTheirChanges() {
        CategoryTree t = new CategoryTree();
        FormView nb = CategoryTree.open(EDIT, t.nbRow.getPkValue());
        IDataModel model = nb.getModel();
        // The boolean show flag maps to the text value "1" when true and "2" when false.
        model.setValue("eafc_is_manager_show", true);
        assertEquals("1", model.getValue("eafc_is_manager"));
        model.setValue("eafc_is_manager_show", false);
        assertEquals("2", model.getValue("eafc_is_manager"));

        // Setting the aggregation level to 2 after the paper mode is 1 overwrites the mode with 2.
        model.setValue("eafc_paper_manage_mode", "1");
        model.setValue("eafc_aggregation_level_g", "2");
        assertEquals("2", model.getValue("eafc_paper_manage_mode"));

        // the restore of an empty cycle fires the change again with no value
        model.setValue("eafc_cycle", "2");
        assertEquals("", model.getValue("eafc_cycle"));
        // From cycle 4, choosing the smaller cycle 3 is rejected and 4 is restored. The two
        // identical tips come from the rejected 2 and the rejected 3; the restore to empty adds no
        // third tip.
        model.setValue("eafc_cycle", "4");
        model.setValue("eafc_cycle", "3");
        assertEquals("4", model.getValue("eafc_cycle"));
        assertEquals(Arrays.asList("不允许选择比原分类期属更小的周期", "不允许选择比原分类期属更小的周期"), nb.getTips());
    }

    @Test
    void aSuccessfulSaveClosesTheFormAndAFailedOneKeepsItOpen() {
        CategoryTree t = new CategoryTree();
        FormView nb = CategoryTree.open(EDIT, t.nbRow.getPkValue());
        // Code 4 makes save fail and the form stays open. Code 8 then saves, and a successful save
        // closes the form.
        nb.getModel().setValue("eafc_category_code", "4");
        assertFalse(nb.invokeOperation("save").isSuccess());
        assertFalse(nb.isClosed());

        nb.getModel().setValue("eafc_category_code", "8");
        assertTrue(nb.invokeOperation("save").isSuccess());
        assertTrue(nb.isClosed());
    }
}
