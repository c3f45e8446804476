/*
 * Covers the data repair form eafc_data_repair, where each button runs one bulk fix over stored
 * archive records. Before each test the Database is cleared, the form is opened and a DY business
 * type bound to eafc_bill is stored. A test seeds records with save, clicks a button, answers the
 * confirm box when the button asks first, and then reloads records to check what the fix wrote.
 * Messages are read through getConfirms and getSuccesses, and one test calls requireArcOrgData on
 * the plugin instance directly.
 */
package kd.eafc.base.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Database;
import kd.bos.standin.FormView;

class DataRepairFormPluginTest {

    /**
     * The repair form opened fresh for each test.
     */
    private FormView view;
    /**
     * The DY business type that most seeded base bills reference through eafc_business.
     */
    private DynamicObject dy;

    @BeforeEach
    void clean() {
        Database.clear();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("eafc_data_repair");
        view = FormView.open(parameter);
        dy = save("eafc_business_type", "number", "DY", "eafc_billid", "eafc_bill");
    }

    /**
     * Saves a new record with the given field/value pairs and returns it as stored. An
     * "entry.field" key sets the field on the entry's last row, or on a new row when that row
     * already has it set.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            // A key with one part sets a header field, and a key with two parts addresses a field
            // on an entry row.
            String[] key = ((String) values[i]).split("\\.");
            DynamicObject target = obj;
            if (key.length > 1) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key[0]);
                // A key repeated for the same entry starts a new row. So filetype, filetype,
                // filename gives a first row holding only filetype and a second row holding
                // filetype and filename.
                target = rows.isEmpty() || rows.get(rows.size() - 1).getDirtyProperties().contains(key[1]) ? rows.addNew() : rows.get(rows.size() - 1);
            }
            target.set(key[key.length - 1], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // Returns a fresh load rather than obj, so the caller sees what the save stored.
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), entity);
    }

    /**
     * Loads the record again by pk and entity name, so a test sees what a repair wrote.
     */
    private static DynamicObject reload(DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDynamicObjectType().getName());
    }

    @Test
    void repairSourceSysCountsAsksThenSetsManual() {
        // fp is bound to eafc_invoice, so the base bill typed with it is not counted and keeps
        // source 3.
        DynamicObject fp = save("eafc_business_type", "number", "FP", "eafc_billid", "eafc_invoice");
        DynamicObject record = save("eafc_bill", "eafc_source_system", "3");
        // The base bill reuses the pk of the eafc_bill record, so the fix shows on both records.
        DynamicObject bill = save("eafc_base_bill", "id", record.getPkValue(), "eafc_business", dy, "eafc_source_system", "3");
        DynamicObject fpBill = save("eafc_base_bill", "eafc_business", fp, "eafc_source_system", "3");
        DynamicObject invoice = save("eafc_invoice", "eafc_source_system", "3");

        view.click("eafc_repair_source_sys");
        // The confirm counts one base bill and one invoice. Nothing changes before the answer, as
        // the unchanged source 3 shows.
        assertEquals("共有1条需要调整的基表手工的记录!共有1条需要调整的发票手工的记录!", view.getConfirms().get(0));
        assertEquals("3", reload(bill).getString("eafc_source_system"));
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals("手工", reload(bill).getString("eafc_source_system"));
        assertEquals("手工", reload(record).getString("eafc_source_system"));
        assertEquals("3", reload(fpBill).getString("eafc_source_system"));
        assertEquals("手工", reload(invoice).getString("eafc_source_system"));
        assertTrue(view.getModel().getValue("eafc_log").toString().endsWith("操作完成"));
    }

    @Test
    void repairVolumeCopiesTheVolumeNumberAndClearsItWhenTheVolumeIsGone() {
        DynamicObject volume = save("eafc_volume", "eafc_eafc_volume", "V-01");
        DynamicObject kept = save("eafc_base_bill", "eafc_business", dy, "eafc_volume_relationid", volume.getPkValue(), "eafc_volume", "old");
        // Relation id 99 matches no stored volume, so this bill's volume text is cleared to null.
        // Both bills are counted, which gives 2 in the confirm.
        DynamicObject orphan = save("eafc_base_bill", "eafc_business", dy, "eafc_volume_relationid", 99L, "eafc_volume", "old");

        view.click("eafc_repair_volume");
        assertEquals("共有2条需要调整的基表记录!", view.getConfirms().get(0));
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals("V-01", reload(kept).getString("eafc_volume"));
        assertNull(reload(orphan).getString("eafc_volume"));
    }

    @Test
    void requireDataRebuildsTheGeneralOrgFromTheArchiveOrg() {
        DynamicObject general = save("eafc_arc_org", "eafc_type", "2");
        // general has type 2 and institution has type 1 with general as its general org. The bill,
        // the volume and the box all end with general, whether they started on general or on
        // institution.
        DynamicObject institution = save("eafc_arc_org", "eafc_type", "1", "eafc_general_org", general);
        DynamicObject bill = save("eafc_base_bill", "eafc_business", dy, "eafc_arcorg", institution);
        DynamicObject volume = save("eafc_volume", "eafc_arcorg", general);
        DynamicObject box = save("eafc_voucher_soft_box", "eafc_arcorg", institution);

        view.click("eafc_require_data");
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(general.getPkValue(), reload(bill).get("eafc_general_org.id"));
        assertEquals(general.getPkValue(), reload(volume).get("eafc_general_org.id"));
        assertEquals(general.getPkValue(), reload(box).get("eafc_general_org.id"));
        assertEquals("已修复数据的全宗", view.getSuccesses().get(0));
    }

    @Test
    void autoBringGeneralGivesInstitutionsTheGeneralOrgOnTheirPath() {
        DynamicObject top = save("eafc_arc_org", "eafc_type", "2", "eafc_arcnumber", "G01");
        DynamicObject near = save("eafc_arc_org", "eafc_type", "2", "eafc_arcnumber", "G02");
        DynamicObject institution = save("eafc_arc_org", "eafc_type", "1", "eafc_arcnumber", "J01", "eafc_general_num", "JG");
        // The fullfid lists ids from top to institution joined by "!". The institution takes the
        // nearest general org on that path (near, not top) and keeps its own general number JG,
        // while top's blank general number becomes its arcnumber G01.
        save("eafc_org_structure", "eafc_arcorg", institution,
                "eafc_fullfid", top.getPkValue() + "!" + near.getPkValue() + "!" + institution.getPkValue());

        view.click("eafc_auto_bring_general");
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(near.getPkValue(), reload(institution).get("eafc_general_org.id"));
        assertEquals("JG", reload(institution).getString("eafc_general_num"));
        assertEquals("G01", reload(top).getString("eafc_general_num"));
    }

    @Test
    void requireAllDataFillsTheArchiveOrgFromTheOrg() {
        DynamicObject org = save("bos_org", "number", "O1");
        DynamicObject other = save("bos_org", "number", "O2");
        DynamicObject arcOrg = save("eafc_arc_org", "eafc_orgfield", org);
        DynamicObject bill = save("eafc_base_bill", "eafc_business", dy, "org", org);
        DynamicObject invoice = save("eafc_invoice", "eafc_org", org);
        DynamicObject scheme = save("eafc_autovolume_scheme", "org", org);
        // other has no linked arc org, so the archive log on it keeps a null eafc_arcorg. Every
        // record on org gets arcOrg, the project's entry row included.
        DynamicObject unknown = save("eafc_archive_log", "org", other);
        DynamicObject project = save("eafc_im_project", "eafc_entryentity_org.eafc_org", org);

        view.click("eafc_require_all_data");
        view.answerConfirm(MessageBoxResult.Yes);

        assertEquals(arcOrg.getPkValue(), reload(bill).get("eafc_arcorg.id"));
        assertEquals(arcOrg.getPkValue(), reload(invoice).get("eafc_arcorg.id"));
        assertEquals(arcOrg.getPkValue(), reload(scheme).get("eafc_arcorg.id"));
        assertNull(reload(unknown).get("eafc_arcorg"));
        assertEquals(arcOrg.getPkValue(), reload(project).getDynamicObjectCollection("eafc_entryentity_org").get(0).get("eafc_arcorg.id"));
        assertEquals("修复完成", view.getSuccesses().get(0));
    }

    @Test
    void deleteOrgDeletesEveryArchiveOrgAndStructureRow() {
        DynamicObject arcOrg = save("eafc_arc_org", "eafc_type", "1");
        save("eafc_org_structure", "eafc_arcorg", arcOrg);

        view.click("eafc_delete_org");
        view.answerConfirm(MessageBoxResult.Yes);

        // Both entities end with zero rows.
        assertEquals(0, QueryServiceHelper.query("eafc_arc_org", "id", null).size());
        assertEquals(0, QueryServiceHelper.query("eafc_org_structure", "id", null).size());
        assertEquals("删除完成", view.getSuccesses().get(0));
    }

    @Test
    void bringArcOrgParentWritesTheStructureParentOrZero() {
        DynamicObject parent = save("eafc_arc_org", "eafc_type", "2");
        // This button asks no confirm. child takes its structure parent. parent's structure row
        // has no parent and loose has no structure row, so both end with null even though loose
        // started at 7.
        DynamicObject child = save("eafc_arc_org", "eafc_type", "1", "fpy_parent_arcorg", 7L);
        DynamicObject loose = save("eafc_arc_org", "eafc_type", "1", "fpy_parent_arcorg", 7L);
        save("eafc_org_structure", "eafc_arcorg", child, "eafc_parent", parent);
        save("eafc_org_structure", "eafc_arcorg", parent);

        view.click("eafc_bringarcorgparent");

        assertEquals(parent.getPkValue(), reload(child).get("fpy_parent_arcorg.id"));
        assertNull(reload(parent).get("fpy_parent_arcorg"));
        assertNull(reload(loose).get("fpy_parent_arcorg"));
    }

    @Test
    void repairPeriodWritesYearAndPeriodText() {
        DynamicObject bill = save("eafc_base_bill", "eafc_business", dy, "eafc_period", Date.valueOf("2024-03-15"));
        DynamicObject log = save("eafc_archive_detail_log", "eafc_period", Date.valueOf("2023-11-01"));

        view.click("eafc_repair_period");

        // The date becomes year text plus a two-digit period, for example 2024-03-15 gives 2024
        // and 03, on base bills and on archive detail logs alike.
        assertEquals("2024年03期", reload(bill).getString("eafc_period_new"));
        assertEquals("2023年11期", reload(log).getString("eafc_period_new"));
        assertEquals("修复成功", view.getSuccesses().get(0));
    }

    @Test
    void arcOrgReqLongnumRebuildsFullPathsAndTheGeneralCache() {
        // Only root has type 2. Its starting fullfid "x" is rebuilt, and the leaf's path becomes
        // root!mid!leaf.
        DynamicObject root = save("eafc_arc_org", "eafc_type", "2");
        DynamicObject mid = save("eafc_arc_org", "eafc_type", "1");
        DynamicObject leaf = save("eafc_arc_org", "eafc_type", "1");
        save("eafc_org_structure", "eafc_arcorg", root, "eafc_fullfid", "x");
        save("eafc_org_structure", "eafc_arcorg", mid, "eafc_parent", root);
        DynamicObject row = save("eafc_org_structure", "eafc_arcorg", leaf, "eafc_parent", mid);

        view.click("eafc_arcorg_req_longnum");

        assertEquals(root.getPkValue() + "!" + mid.getPkValue() + "!" + leaf.getPkValue(), reload(row).getString("eafc_fullfid"));
        // The general-org cache key holds the only type-2 org's id as a string.
        assertEquals(String.valueOf(root.getPkValue()), CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("eafc").get("eafc_all_general_org_cache_new"));
    }

    @Test
    void generBringByArcnumFillsOnlyBlankGeneralNumbersOfGeneralOrgs() {
        // Only type-2 orgs whose general number is the empty string take their arcnumber. A set
        // value, a null value and a type-1 org are left alone, so the success message counts 1.
        DynamicObject blank = save("eafc_arc_org", "eafc_type", "2", "eafc_general_num", "", "eafc_arcnumber", "A1");
        DynamicObject set = save("eafc_arc_org", "eafc_type", "2", "eafc_general_num", "G9", "eafc_arcnumber", "A2");
        DynamicObject missing = save("eafc_arc_org", "eafc_type", "2", "eafc_general_num", null, "eafc_arcnumber", "A3");
        DynamicObject institution = save("eafc_arc_org", "eafc_type", "1", "eafc_general_num", "", "eafc_arcnumber", "A4");

        view.click("eafc_generbringbyarcnum");

        assertEquals("A1", reload(blank).getString("eafc_general_num"));
        assertEquals("G9", reload(set).getString("eafc_general_num"));
        assertNull(reload(missing).getString("eafc_general_num"));
        assertEquals("", reload(institution).getString("eafc_general_num"));
        assertEquals("更新了 1 条数据", view.getSuccesses().get(0));
    }

    @Test
    void repairTradeDateParsesTheTextAndSkipsWhatDoesNotParse() {
        // Text that parses becomes eafc_tradedate_date. Text that does not parse leaves that field
        // null without stopping the run, and the file code is untouched.
        DynamicObject good = save("eafc_bank_receipt", "eafc_tradedate", "2024-03-05", "eafc_file_code", "R1");
        DynamicObject bad = save("eafc_bank_receipt", "eafc_tradedate", "5th of March");

        view.click("fpy_repair_tradedate");

        assertEquals(Date.valueOf("2024-03-05").getTime(), reload(good).getDate("eafc_tradedate_date").getTime());
        assertEquals("R1", reload(good).getString("eafc_file_code"));
        assertNull(reload(bad).getDate("eafc_tradedate_date"));
        assertEquals("修复成功", view.getSuccesses().get(0));
    }

    @Test
    void repairFileSignRecomputesTheSignsOfDyThroughTheBillAndOfHd() {
        DynamicObject hd = save("eafc_business_type", "number", "HD", "eafc_billid", "eafc_bank_receipt");
        // Through save's repeat rule the eafc_bill record gets two file rows: filetype 1 alone,
        // then filetype 2 with the name b.pdf.
        DynamicObject record = save("eafc_bill", "eafc_business", dy, "eafc_billname", "ab", "eafc_billno", "x1", "eafc_entity_status", "2",
                "eafc_entryfile.eafc_filetype", "1", "eafc_entryfile.eafc_filetype", "2", "eafc_entryfile.eafc_filename", "b.pdf");
        save("eafc_base_bill", "id", record.getPkValue(), "eafc_business", dy);
        // receipt is an HD base bill with two type-2 file rows.
        DynamicObject receipt = save("eafc_base_bill", "eafc_business", hd, "eafc_file_sign", "hd", "eafc_file_code", "c1",
                "eafc_entryfile.eafc_filetype", "2", "eafc_entryfile.eafc_filename", "r1.pdf", "eafc_entryfile.eafc_filetype", "2", "eafc_entryfile.eafc_filename", "r2.pdf");

        view.click("fpy_repair_filesign");

        DynamicObjectCollection billFiles = reload(record).getDynamicObjectCollection("eafc_entryfile");
        // The type-1 row's sign is the upper-cased bill name and the billno joined by an
        // underscore, so ab and x1 give AB_x1. The type-2 row's sign is its file name followed by
        // a fixed suffix.
        assertEquals(Arrays.asList("AB_x1", "b.pdf 【纸】"), Arrays.asList(billFiles.get(0).getString("eafc_sign"), billFiles.get(1).getString("eafc_sign")));
        DynamicObjectCollection receiptFiles = reload(receipt).getDynamicObjectCollection("eafc_entryfile");
        // For HD the first row is switched to type 1 with sign HD_c1, made from the type number
        // and the file code. The second row keeps its file name as its sign.
        assertEquals(Arrays.asList("1", "HD_c1", "r2.pdf"), Arrays.asList(receiptFiles.get(0).getString("eafc_filetype"),
                receiptFiles.get(0).getString("eafc_sign"), receiptFiles.get(1).getString("eafc_sign")));
    }

    @Test
    void repairLogDescCutsLongDescriptions() {
        String longText = String.join("", Collections.nCopies(150, "字"));
        DynamicObject longLog = save("eafc_archive_detail_log", "eafc_desc", longText);
        DynamicObject shortLog = save("eafc_archive_detail_log", "eafc_desc", "短");

        view.click("fpy_repair_logdesc");

        // 150 characters are cut to the first 100 plus "...", and the full text moves to
        // fpy_desc_tag. The short text stays as it was.
        assertEquals(longText.substring(0, 100) + "...", reload(longLog).getString("fpy_desc"));
        assertEquals(longText, reload(longLog).getString("fpy_desc_tag"));
        assertEquals("短", reload(shortLog).getString("fpy_desc"));
    }

    @Test
    void repairInvoiceOrgCopiesArchiveOrgAndBookTypeToTheTypedInvoice() {
        DynamicObject arcOrg = save("eafc_arc_org", "eafc_type", "2");
        DynamicObject bookType = save("eafc_book_type", "number", "B1");
        // Invoices are matched by serial_no. Type 1 feeds eafc_invoice_vat with the arc org and
        // book type, and type 9 feeds eafc_invoice_other with the arc org.
        save("eafc_invoice", "invoice_type", 1L, "serial_no", "S1", "eafc_arcorg", arcOrg, "eafc_book_type", bookType);
        save("eafc_invoice", "invoice_type", 9L, "serial_no", "S2", "eafc_arcorg", arcOrg);
        DynamicObject vat = save("eafc_invoice_vat", "serial_no", "S1");
        DynamicObject other = save("eafc_invoice_other", "serial_no", "S2");

        view.click("fpy_repair_invoiceorg");

        assertEquals(arcOrg.getPkValue(), reload(vat).get("eafc_arcorg.id"));
        assertEquals(bookType.getPkValue(), reload(vat).get("eafc_book_type.id"));
        assertEquals(arcOrg.getPkValue(), reload(other).get("eafc_arcorg.id"));
    }

    @Test
    void repairCateManagerPassesLevelsDownThePresetTree() {
        DynamicObject ku = save("eafc_archive_type", "number", "KU");
        DynamicObject pz = save("eafc_category", "number", "PZ");
        String t = "eafc_treeentryentity.";
        // Saved under a fixed id, with four tree rows in order: the KU archive type, the PZ
        // category with id 11, a DY row under 11 through pid, and a DY row with no pid.
        DynamicObject manager = save("eafc_category_manager", "id", 1729141710514044928L,
                t + "eafc_category_type", "eafc_archive_type", t + "eafc_category", ku, t + "eafc_is_manager", "1", t + "eafc_aggregation_level", "2",
                t + "eafc_category_type", "eafc_category", t + "id", 11L, t + "eafc_category", pz, t + "eafc_is_manager", "1", t + "eafc_aggregation_level", "1",
                t + "eafc_category_type", "eafc_business_type", t + "pid", 11L, t + "eafc_category", dy, t + "eafc_is_manager", "2", t + "eafc_aggregation_level", "2",
                t + "eafc_category_type", "eafc_business_type", t + "eafc_category", dy, t + "eafc_is_manager", "2", t + "eafc_aggregation_level", "1");

        view.click("fpy_repair_catemanager");

        DynamicObjectCollection rows = reload(manager).getDynamicObjectCollection("eafc_treeentryentity");
        // The row under PZ takes PZ's level 1 and a blank paper mode. The row with no parent ends
        // with 2 for both.
        assertEquals(Arrays.asList("1", ""), Arrays.asList(rows.get(2).getString("eafc_aggregation_level"), rows.get(2).getString("eafc_paper_manage_mode")));
        assertEquals(Arrays.asList("2", "2"), Arrays.asList(rows.get(3).getString("eafc_aggregation_level"), rows.get(3).getString("eafc_paper_manage_mode")));
        assertEquals("修复完成", view.getSuccesses().get(0));
    }

    @Test
    void repairHistoryAruseRefillsEntriesByFileByVolumeAndByCategory() {
        DynamicObject shelf = save("eafc_shelf_location", "name", "A-1");
        DynamicObject bill = save("eafc_base_bill", "eafc_business", dy, "eafc_archivenum", "AN1",
                "eafc_period", Date.valueOf("2024-03-15"), "eafc_shelf_location_obj", shelf);
        DynamicObject volume = save("eafc_volume", "eafc_archivenum", "VN1", "eafc_volume_name", "V", "eafc_eafc_period", Date.valueOf("2024-04-01"));
        DynamicObject record = save("eafc_bill", "eafc_file_code", "F1", "eafc_file_sign", "S1");
        // Three applications, one for each borrow way: 1 by file, 2 by volume and 3 by category,
        // each pointing at its source by a string id.
        DynamicObject byFile = save("eafc_aruse_borrow_apply", "eafc_borrow_way", "1", "eafc_entryentity.eafc_relation_fid1", bill.getPkValue().toString());
        DynamicObject byVolume = save("eafc_aruse_borrow_apply", "eafc_borrow_way", "2", "eafc_eafc_entryentity.eafc_relation_fid2", volume.getPkValue().toString());
        DynamicObject byCategory = save("eafc_aruse_borrow_apply", "eafc_borrow_way", "3", "eafc_borrow_way_type", dy,
                "eafc_entry_dj.eafc_relation_fid_dj", record.getPkValue().toString());

        view.click("fpy_repair_history_aruse");

        DynamicObject file = reload(byFile).getDynamicObjectCollection("eafc_entryentity").get(0);
        // The file entry gets the bill's archive number, its period as year-month text and its
        // shelf name.
        assertEquals(Arrays.asList("AN1", "2024年03月", "A-1"), Arrays.asList(file.getString("eafc_archivenum1"),
                file.getString("eafc_period1"), file.getString("eafc_location_file")));
        DynamicObject vol = reload(byVolume).getDynamicObjectCollection("eafc_eafc_entryentity").get(0);
        // The volume entry gets the archive number, the volume name as its sign and the period of
        // 2024-04-01 as year-month text.
        assertEquals(Arrays.asList("VN1", "V", "2024年04月"), Arrays.asList(vol.getString("eafc_archivenum2"),
                vol.getString("eafc_file_sign2"), vol.getString("eafc_period2")));
        DynamicObject custom = reload(byCategory).getDynamicObjectCollection("eafc_entry_cb").get(0);
        // The category way fills eafc_entry_cb with the record id, file code and file sign of the
        // eafc_bill record.
        assertEquals(Arrays.asList(record.getPkValue().toString(), "F1", "S1"), Arrays.asList(custom.getString("eafc_relation_fid_cb"),
                custom.getString("eafc_file_code_cb"), custom.getString("eafc_file_sign_cb")));
    }

    @Test
    void repairHisIsVoucherResyncsTheVoucherFlagOfBillsReceiptsAndInvoices() {
        DynamicObject hd = save("eafc_business_type", "number", "HD", "eafc_billid", "eafc_bank_receipt");
        DynamicObject linked = save("eafc_base_bill", "eafc_business", dy);
        DynamicObject voided = save("eafc_base_bill", "eafc_business", dy, "eafc_data_stauts", "9");
        DynamicObject receipt = save("eafc_base_bill", "eafc_business", hd, "eafc_is_voucher", true);
        DynamicObject invoice = save("eafc_invoice");
        save("eafc_voucher_bill", "eafc_voucherid", 1L, "eafc_billid", linked.getPkValue());
        save("eafc_voucher_bill", "eafc_voucherid", 1L, "eafc_billid", voided.getPkValue());
        save("eafc_voucher_invoice", "eafc_voucherid", 1L, "eafc_invoiceid", invoice.getPkValue());

        view.click("fpy_repair_his_isvoucher");

        // A bill with a voucher link gets true. The same link on a bill with data status 9 gives
        // false. The HD receipt is reset from true to false because no link names it, and the
        // linked invoice gets true.
        assertEquals(Arrays.asList(true, false, false, true), Arrays.asList(reload(linked).getBoolean("eafc_is_voucher"),
                reload(voided).getBoolean("eafc_is_voucher"), reload(receipt).getBoolean("eafc_is_voucher"), reload(invoice).getBoolean("eafc_is_voucher")));
    }

    @Test
    void requireArcOrgDataRelinksLegacyNumbersAndBuildsTheStructure() {
        DynamicObject org = save("bos_org", "number", "O1", "name", "Org 1");
        DynamicObject org2 = save("bos_org", "number", "O2", "name", "Org 2");
        save("eafc_general_archive_base", "number", "L01", "eafc_org", org);
        DynamicObject linked = save("eafc_arc_org", "number", "x", "eafc_type", "1", "eafc_orgfield", org);
        DynamicObject general = save("eafc_arc_org", "eafc_type", "2", "eafc_orgfield", org2);
        DynamicObject general2 = save("eafc_arc_org", "eafc_type", "2",
                "eafc_orgfield", save("bos_org", "number", "O3", "name", "Org 3"));
        save("eafc_arc_org", "eafc_type", "1", "eafc_arcnumber", "0001");

        ((DataRepairFormPlugin) view.getPlugins().get(0)).requireArcOrgData();

        // linked (type 1 on O1) takes O1's number and name and the legacy number L01 stored for
        // O1.
        assertEquals(Arrays.asList("O1", "Org 1", "L01"), Arrays.asList(reload(linked).getString("number"),
                reload(linked).getString("name"), reload(linked).getString("eafc_arcnumber")));
        assertEquals("O2", reload(general).getString("number"));
        // The two general orgs with no legacy number take 0002 and 0003 in either order, after the
        // 0001 that another org already holds.
        assertEquals(new HashSet<>(Arrays.asList("0002", "0003")), new HashSet<>(Arrays.asList(
                reload(general).getString("eafc_arcnumber"), reload(general2).getString("eafc_arcnumber"))));
        DynamicObjectCollection rows = QueryServiceHelper.query("eafc_org_structure", "eafc_arcorg,eafc_fullfid", null);
        // Four arc orgs give four structure rows, and the first row's fullfid is just its own arc
        // org id.
        assertEquals(4, rows.size());
        assertEquals(String.valueOf(rows.get(0).getLong("eafc_arcorg")), rows.get(0).getString("eafc_fullfid"));
    }
}
