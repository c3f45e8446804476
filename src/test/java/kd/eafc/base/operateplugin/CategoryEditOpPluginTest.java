/*
 * Tests the save operation on category-edit rows, which stand for business types in the category
 * tree. A new custom row creates its business type, and later saves update it. Saves are refused,
 * with one error per row, for duplicate codes or numbers, for aggregation-level switches while
 * archived bills or volumes exist, and for disabling while archived data exists. The PZ row passes
 * its aggregation level on to related rows. CategoryTree rebuilds the fixed tree after every
 * clear, and load rereads rows so each change starts from stored state.
 */
package kd.eafc.base.operateplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.eafc.base.CategoryTree;
import kd.eafc.common.dto.archive.BusinessTypeConfig;

class CategoryEditOpPluginTest {
    private static final String EDIT = "eafc_category_edit";
    /**
     * Rebuilt in each setUp after the clear, so its pk values belong to the current test only.
     */
    private CategoryTree t;

    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
        t = new CategoryTree();
    }

    private static OperationResult save(DynamicObject... records) {
        return OperationServiceHelper.executeOperate("save", EDIT, records, OperateOption.create());
    }

    private static DynamicObject load(DynamicObject row) {
        return BusinessDataServiceHelper.loadSingle(row.getPkValue(), EDIT);
    }

    /**
     * Builds an unsaved custom row under the PZ category. code must be unused among rows of the
     * same category type, and busNum must be unused among business types.
     */
    private DynamicObject newCustom(String code, String busNum) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(EDIT);
        obj.set("eafc_billid", t.manager.getPkValue());
        obj.set("eafc_pid", t.pzCatRow.getPkValue());
        obj.set("eafc_category_type", "eafc_business_type");
        obj.set("eafc_par_category_level", "eafc_category");
        obj.set("eafc_category_par", t.pzCat);
        obj.set("eafc_category_code", code);
        obj.set("fpy_busnum", busNum);
        obj.set("eafc_category_description", "自定义二");
        // The form number becomes the new business type's eafc_billid, as asserted after the first
        // save.
        obj.set("eafc_formnumber", "eafc_bill");
        obj.set("eafc_cata_show", true);
        return obj;
    }

    @Test
    void aNewCustomCategoryCreatesItsBusinessTypeAndLaterSavesUpdateIt() {
        // At first only ZDY relates to PZ. Once the new row is saved, ZDY2 must be added to that
        // list.
        assertEquals(Arrays.asList("ZDY"), BusinessTypeConfig.getBusinessObjCacheByBusNum("PZ").getRelationBusNums());
        DynamicObject edit = newCustom("7", "ZDY2");
        assertTrue(save(edit).isSuccess());

        DynamicObject type = QueryServiceHelper.queryOne("eafc_business_type", "id,name,status,eafc_billid,eafc_category",
            new QFilter("number", "=", "ZDY2").toArray());
        assertEquals("自定义二", type.getString("name"));
        // The business type created from the row is stored with status "C", and the row's
        // eafc_category is set to that type's id.
        assertEquals("C", type.getString("status"));
        assertEquals("eafc_bill", type.getString("eafc_billid"));
        assertEquals(t.pzCat.getPkValue(), type.getLong("eafc_category"));
        assertEquals(type.getLong("id"), load(edit).getLong("eafc_category.id"));
        assertEquals(Arrays.asList("ZDY", "ZDY2"), BusinessTypeConfig.getBusinessObjCacheByBusNum("PZ").getRelationBusNums());

        DynamicObject stored = load(edit);
        stored.set("eafc_category_description", "改名");
        assertTrue(save(stored).isSuccess());
        assertEquals("改名", QueryServiceHelper.queryOne("eafc_business_type", "name",
            new QFilter("id", "=", type.getLong("id")).toArray()).getString("name"));

        // A business type numbered ZDY3 already exists. The save fails with the general error, and
        // the row with code 9 is not stored.
        CategoryTree.save("eafc_business_type", "number", "ZDY3");
        OperationResult taken = save(newCustom("9", "ZDY3"));
        assertEquals(Arrays.asList("自定义分类保存失败!"), taken.getErrors());
        assertFalse(QueryServiceHelper.exists(EDIT, new QFilter("eafc_category_code", "=", "9").toArray()));
    }

    @Test
    void aDuplicateCodeIsRefusedBeforeADuplicateBusinessNumber() {
        // Code "4" is already used and ZDY already exists, yet only the code error is reported.
        // With code 9, the duplicate number is reported instead.
        assertEquals(Arrays.asList("不能存在相同的分类号!"), save(newCustom("4", "ZDY")).getErrors());
        assertEquals(Arrays.asList("不能存在相同的分类!"), save(newCustom("9", "ZDY")).getErrors());
        // the same code under another category type is no duplicate
        DynamicObject pzCat = load(t.pzCatRow);
        // The PZ category row may take code "4" because its category type differs from that of the
        // row already using it.
        pzCat.set("eafc_category_code", "4");
        assertTrue(save(pzCat).isSuccess());
    }

    @Test
    void switchingTheAggregationLevelNeedsNoArchivedBillsAndWhenLeavingLevelOneNoVolumes() {
        // Both ZDY and NB get an archived base bill (status "5") and a volume.
        for (DynamicObject type : new DynamicObject[] {t.zdy, t.nb}) {
            CategoryTree.save("eafc_base_bill", "eafc_business", type.getPkValue(), "eafc_data_stauts", "5");
            CategoryTree.save("eafc_volume", "eafc_eafc_business", type.getPkValue());
        }
        DynamicObject nb = load(t.nbRow);
        nb.set("eafc_aggregation_level_g", "2");
        // NB is stored at level "2" with the plain save, which bypasses the checks, so that it can
        // later move back to level one.
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {nb});

        DynamicObject zdy = load(t.zdyRow);
        zdy.set("eafc_aggregation_level_g", "2");
        // Leaving level one is blocked by the archived bills and by the volumes. Moving NB back to
        // level "1" below reports only the archived bills.
        assertEquals(Arrays.asList("当前分类存在已归档的数据,不可切换聚合层次!", "当前分类存在案卷,不可切换聚合层次!"),
            save(zdy).getErrors());
        nb = load(t.nbRow);
        nb.set("eafc_aggregation_level_g", "1");
        assertEquals(Arrays.asList("当前分类存在已归档的数据,不可切换聚合层次!"), save(nb).getErrors());

        // The global parameter turns the checks off, so the same change to ZDY then saves and is
        // stored.
        CategoryTree.save("eafc_global_params", "eafc_configkey", "PARAMS_CATEGORY_MANAGER_CHECK_CLOSE", "eafc_configvalue", "true");
        assertTrue(save(zdy).isSuccess());
        assertEquals("2", load(t.zdyRow).getString("eafc_aggregation_level_g"));
    }

    @Test
    void disablingIsRefusedByLevelWhileArchivedDataExists() {
        // FP is added under the BB category and gets an archived invoice. With ZDY's archived base
        // bill, that gives archived data to check at each level.
        DynamicObject fp = CategoryTree.save("eafc_business_type", "number", "FP", "name", "发票", "eafc_category", t.bbCat.getPkValue());
        DynamicObject fpRow = CategoryTree.save(EDIT, "eafc_billid", t.manager.getPkValue(), "eafc_category_type", "eafc_business_type",
            "eafc_category", fp, "eafc_category_code", "9", "eafc_cata_show", true);
        CategoryTree.save("eafc_base_bill", "eafc_business", t.zdy.getPkValue(), "eafc_data_stauts", "5");
        CategoryTree.save("eafc_invoice", "eafc_data_stauts", "5");

        List<DynamicObject> rows = Arrays.asList(load(t.kuRow), load(t.pzCatRow), load(t.zdyRow), load(fpRow), load(t.bbCatRow), load(t.nbRow));
        rows.forEach(row -> row.set("eafc_cata_show", false));
        // Disabling all six rows yields one error each for the first-level row, the PZ
        // second-level row, the custom row and the invoice row. Saved on their own afterwards, the
        // BB category row and NB raise no error.
        assertEquals(Arrays.asList("一级分类存在已归档的数据,不可禁用!", "凭证类二级分类存在已归档的数据,不可禁用!",
            "自定义分类存在已归档的数据,不可禁用!", "发票分类存在已归档的数据,不可禁用!"),
            save(rows.toArray(new DynamicObject[0])).getErrors());
        assertEquals(Collections.emptyList(), save(rows.get(4), rows.get(5)).getErrors());
    }

    @Test
    void savingPzGivesItsAggregationLevelToTheCategoriesRelatedToPz() {
        DynamicObject pz = load(t.pzRow);
        pz.set("fpy_busnum", "PZ");
        // Saving PZ at level "2" gives the related ZDY that level and paper manage mode "2", while
        // NB's mode stays empty. Going back to level "1" changes ZDY's level but leaves its mode
        // at "2".
        pz.set("eafc_aggregation_level_g", "2");
        assertTrue(save(pz).isSuccess());
        DynamicObject zdy = load(t.zdyRow);
        assertEquals("2", zdy.getString("eafc_aggregation_level_g"));
        assertEquals("2", zdy.getString("eafc_paper_manage_mode"));
        assertEquals("", load(t.nbRow).getString("eafc_paper_manage_mode"));

        pz.set("eafc_aggregation_level_g", "1");
        assertTrue(save(pz).isSuccess());
        zdy = load(t.zdyRow);
        assertEquals("1", zdy.getString("eafc_aggregation_level_g"));
        assertEquals("2", zdy.getString("eafc_paper_manage_mode"));
    }
}
