/*
 * Exercises the archive operation plugins on base bills and their business records through the
 * save, delete, reverse_archive and require_data_archive_num operations. Fixtures come from
 * ArcTestData. pair stores an eafc_base_bill and a record of the given form under one id, so a
 * result on one side can be read back on the other. Business types map a number and name to the
 * form named in eafc_billid. New objects are saved with saveOperate, which runs the plugins.
 * Stored ones go through run, which reloads them by id and calls executeOperate. Clearing the
 * database before each test makes the serial codes start from 000001.
 */
package kd.eafc.base.operateplugin;

import static kd.eafc.base.operateplugin.ArcTestData.count;
import static kd.eafc.base.operateplugin.ArcTestData.day;
import static kd.eafc.base.operateplugin.ArcTestData.exists;
import static kd.eafc.base.operateplugin.ArcTestData.load;
import static kd.eafc.base.operateplugin.ArcTestData.newObj;
import static kd.eafc.base.operateplugin.ArcTestData.pair;
import static kd.eafc.base.operateplugin.ArcTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BaseBillSyncDataOpPluginTest {
    /**
     * Emptying the database restarts the serial codes, so the first code of a type in each test is
     * expected to be -000001.
     */
    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
    }

    /**
     * The type's number and name feed the file code and file sign: DY with 单据 gives DY-000001 and
     * 单据-000001. eafc_billid decides which form is paired with a base bill of this type.
     */
    private static DynamicObject type(String number, String name, String form) {
        return save("eafc_business_type", "number", number, "name", name, "eafc_billid", form);
    }

    /**
     * Reloading by id makes the operation see stored state, not a caller's copy. Because a pair
     * shares one id, the same id can be run against the base bill or against its business form.
     */
    private static OperationResult run(String key, String entity, Object... ids) {
        DynamicObject[] objs = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            objs[i] = load(entity, ids[i]);
        }
        return OperationServiceHelper.executeOperate(key, entity, objs, OperateOption.create());
    }

    /**
     * Adds an entry-file row in memory only; it is stored when the bill is saved. In the first
     * test, one row of type "1" gives a file count of 1 and two rows of type "2" give an
     * attachment count of 2.
     */
    private static void file(DynamicObject bill, String type, String name) {
        DynamicObject row = bill.getDynamicObjectCollection("eafc_entryfile").addNew();
        row.set("eafc_filetype", type);
        row.set("eafc_filename", name);
    }

    @Test
    void saveOfABillFillsItAndWritesItsBaseBill() {
        DynamicObject dy = type("DY", "单据", "eafc_bill");
        // The institution (type "1") points to a general org (type "2"). The save must copy that
        // general org onto the bill, as asserted below.
        DynamicObject general = save("eafc_arc_org", "eafc_type", "2");
        DynamicObject institution = save("eafc_arc_org", "eafc_type", "1", "eafc_general_org", general);
        DynamicObject volume = save("eafc_volume", "eafc_boxnumber", "BOX-7");
        // The period of 15 March 2024 must give eafc_arc_month "3". The volume's box number BOX-7
        // must be copied into eafc_box_no.
        DynamicObject bill = newObj("eafc_bill", "eafc_business", dy.getPkValue(), "eafc_arcorg", institution.getPkValue(),
                "eafc_entity_status", "2", "eafc_period", day(2024, 3, 15), "eafc_volume_relationid", volume.getPkValue(),
                "eafc_billname", "ab", "eafc_billno", "x1");
        file(bill, "1", "m.pdf");
        file(bill, "2", "a.pdf");
        file(bill, "2", "b.pdf");
        // saveOperate runs the operation plugins, while ArcTestData.save only stores the object,
        // which is why fixtures use the latter.
        OperationResult result = SaveServiceHelper.saveOperate("eafc_bill", new DynamicObject[]{bill}, OperateOption.create());
        assertTrue(result.isSuccess(), result.getMessage());

        // The bill and the base bill with the same id must hold identical derived values, which
        // shows that saving the bill also writes its base bill.
        for (String entity : new String[]{"eafc_bill", "eafc_base_bill"}) {
            DynamicObject stored = load(entity, bill.getPkValue());
            assertEquals(general.getPkValue(), stored.getLong("eafc_general_org.id"), entity);
            assertEquals("1", stored.getString("eafc_sign_status"));
            assertEquals("管理员", stored.getString("eafc_duty_user"));
            assertEquals("3", stored.getString("eafc_arc_month"));
            assertEquals(1, stored.getInt("eafc_filecount"));
            assertEquals(2, stored.getInt("eafc_attachment_count"));
            assertEquals("BOX-7", stored.getString("eafc_box_no"));
            assertEquals("1", stored.getString("eafc_file_status"));
            assertEquals("DY-000001", stored.getString("eafc_file_code"));
            assertEquals("单据-000001", stored.getString("eafc_file_sign"));
        }
        DynamicObject stored = load("eafc_bill", bill.getPkValue());
        // The first file's sign joins the bill name in upper case with the bill number: "ab" and
        // "x1" give AB_x1. The attachment's sign starts from its file name.
        assertEquals("AB_x1", stored.getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_sign"));
        assertEquals("a.pdf 【纸】", stored.getDynamicObjectCollection("eafc_entryfile").get(1).getString("eafc_sign"));
        // The save also records two serial rows and one behaviour-log row for the bill, and it
        // updates the linked volume's file count and status.
        assertEquals(2, count("eafc_serial", "eafc_billid", bill.getPkValue()));
        assertEquals(1, count("fpy_behavior_log", "fpy_billid", bill.getPkValue()));
        DynamicObject storedVolume = load("eafc_volume", volume.getPkValue());
        assertEquals(1, storedVolume.getInt("eafc_file_count"));
        assertEquals("1", storedVolume.getString("eafc_volume_status"));
    }

    @Test
    void saveOfACustomFormDefaultsTheBusinessDateAndABaseBillWritesItsBusinessRecord() {
        DynamicObject dzd = type("DZD", "对账单", "eafc_statement");
        // eafc_business is given the type object itself here, not its pk, and the option is null
        // on both saves below.
        DynamicObject statement = newObj("eafc_statement", "eafc_business", dzd, "eafc_period", day(2024, 2, 10));
        assertTrue(SaveServiceHelper.saveOperate("eafc_statement", new DynamicObject[]{statement}, null).isSuccess());
        // The business date defaults to the last day of the period's month: 10 February 2024 gives
        // 29 February 2024, a leap year.
        assertEquals(day(2024, 2, 29), load("eafc_statement", statement.getPkValue()).getDate("eafc_biz_date"));
        assertTrue(exists("eafc_base_bill", statement.getPkValue()));

        // Saving a base bill whose type points to eafc_statement must create the statement record
        // under the same id. The code is -000002 because the statement above took 000001 of the
        // DZD sequence.
        DynamicObject base = newObj("eafc_base_bill", "eafc_business", dzd, "eafc_entity_status", "1");
        file(base, "1", "m.pdf");
        OperationResult result = SaveServiceHelper.saveOperate("eafc_base_bill", new DynamicObject[]{base}, null);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject written = load("eafc_statement", base.getPkValue());
        assertEquals("DZD-000002", written.getString("eafc_file_code"));
        assertEquals("2", written.getString("eafc_sign_status"));
        assertEquals("3", written.getString("eafc_file_status"));
        // The entry file's sign here is the file sign and the file code joined by "_".
        assertEquals("对账单-000002_DZD-000002",
                load("eafc_base_bill", base.getPkValue()).getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_sign"));
    }

    @Test
    void saveOfAnInvoiceBaseBillCopiesItsHeadIntoTheInvoiceRecord() {
        DynamicObject org = save("bos_org", "number", "O1", "name", "Org 1");
        // The base bill is reloaded and changed after pairing, so only the later saveOperate can
        // carry org and period into the invoice record.
        long id = pair("eafc_invoice", "eafc_business", type("FP", "发票", "eafc_invoice"));
        DynamicObject base = load("eafc_base_bill", id);
        base.set("org", org);
        base.set("eafc_period", day(2024, 5, 6));
        OperationResult result = SaveServiceHelper.saveOperate("eafc_base_bill", new DynamicObject[]{base}, null);
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject invoice = load("eafc_invoice", id);
        assertEquals(org.getPkValue(), invoice.getLong("org.id"));
        assertEquals(day(2024, 5, 6), invoice.getDate("eafc_period"));
        // The archive month follows the copied period: 6 May 2024 gives "5".
        assertEquals("5", invoice.getString("eafc_arc_month"));
    }

    @Test
    void deleteOfAVoucherRemovesItsLinksAndBaseBillAndResyncsTheLinkedRecords() {
        DynamicObject pz = type("PZ", "凭证", "eafc_voucher");
        // The volume starts with data status "4" and volume status "1". Deleting its only voucher
        // must move the volume status to "2".
        DynamicObject volume = save("eafc_volume", "eafc_data_stauts", "4", "eafc_volume_status", "1");
        long voucher = pair("eafc_voucher", "eafc_business", pz, "eafc_volume_relationid", volume.getPkValue());
        // The bill and the receipt are flagged as linked to vouchers, and the flag must be cleared
        // on both their base bills and their own records.
        long bill = pair("eafc_bill", "eafc_business", type("DY", "单据", "eafc_bill"), "eafc_is_voucher", true);
        long receipt = pair("eafc_bank_receipt", "eafc_business", type("HD", "回单", "eafc_bank_receipt"), "eafc_is_voucher", true);
        save("eafc_voucher_bill", "eafc_voucherid", voucher, "eafc_billid", bill);
        save("eafc_voucher_bank_receipt", "eafc_voucherid", voucher, "eafc_bankreceiptid", receipt);
        save("eafc_bill_relation", "eafc_billid", bill, "eafc_upper_billid", voucher);
        // The serial row of the voucher must be removed with the voucher.
        save("eafc_serial", "eafc_entity", "eafc_voucher", "eafc_billid", voucher, "eafc_serial_type", "1");

        // The voucher is deleted through its own form, yet the base bill with the same id must go
        // too.
        OperationResult result = run("delete", "eafc_voucher", voucher);
        assertTrue(result.isSuccess(), result.getMessage());
        assertFalse(exists("eafc_base_bill", voucher));
        assertEquals(0, count("eafc_voucher_bill", "eafc_voucherid", voucher));
        assertEquals(0, count("eafc_voucher_bank_receipt", "eafc_voucherid", voucher));
        assertEquals(0, count("eafc_bill_relation", "eafc_billid", bill));
        assertFalse(load("eafc_base_bill", bill).getBoolean("eafc_is_voucher"));
        assertFalse(load("eafc_bill", bill).getBoolean("eafc_is_voucher"));
        assertFalse(load("eafc_bank_receipt", receipt).getBoolean("eafc_is_voucher"));
        assertEquals("2", load("eafc_volume", volume.getPkValue()).getString("eafc_volume_status"));
        assertEquals(0, count("eafc_serial", "eafc_billid", voucher));
    }

    @Test
    void deleteOfARecordTiedToVouchersResetsTheirFileWayAndAnArchivedVolumeFailsIt() {
        // The custom type ZDY sits under the PZ category, so a record of it counts as tied to
        // vouchers. Deleting it must reset the voucher's file way from "2" to "1".
        DynamicObject pzCategory = save("eafc_category", "number", "PZ");
        DynamicObject pz = type("PZ", "凭证", "eafc_voucher");
        DynamicObject custom = save("eafc_business_type", "number", "ZDY", "eafc_billid", "eafc_statement",
                "eafc_category", pzCategory);
        long voucher = pair("eafc_voucher", "eafc_business", pz, "eafc_file_way", "2");
        long record = pair("eafc_statement", "eafc_business", custom);
        save("eafc_voucher_bill", "eafc_voucherid", voucher, "eafc_billid", record);

        // Deleting through eafc_base_bill must also remove the paired statement record.
        OperationResult result = run("delete", "eafc_base_bill", record);
        assertTrue(result.isSuccess(), result.getMessage());
        assertFalse(exists("eafc_statement", record));
        assertEquals("1", load("eafc_voucher", voucher).getString("eafc_file_way"));

        // A volume with data status "5" blocks the delete. The error message includes the volume's
        // eafc_eafc_volume value, V-9.
        DynamicObject archived = save("eafc_volume", "eafc_eafc_volume", "V-9", "eafc_data_stauts", "5");
        long inArchived = pair("eafc_statement", "eafc_business", custom, "eafc_volume_relationid", archived.getPkValue());
        result = run("delete", "eafc_base_bill", inArchived);
        assertFalse(result.isSuccess());
        assertEquals("案卷V-9已归档，不允许变更卷内档案", result.getMessage());
    }

    @Test
    void deleteOfBaseBillsOfTwoFormsRemovesTheBusinessRecordOfEach() {
        long bill = pair("eafc_bill", "eafc_business", type("DY", "单据", "eafc_bill"));
        long record = pair("eafc_statement", "eafc_business", type("DZD", "对账单", "eafc_statement"));
        // One delete call carries base bills of two forms, and each business record must be
        // removed from its own form.
        assertTrue(run("delete", "eafc_base_bill", bill, record).isSuccess());
        assertFalse(exists("eafc_bill", bill));
        assertFalse(exists("eafc_statement", record));
    }

    @Test
    void reverseArchiveSetsArchivedRecordsBackAndRemovesTheirItemRegister() {
        DynamicObject dy = type("DY", "单据", "eafc_bill");
        // Only the record with data status "5" is set back to "4", on both its bill and base bill.
        // Status "12" is left as it is.
        long archived = pair("eafc_bill", "eafc_business", dy, "eafc_data_stauts", "5");
        long transferred = pair("eafc_bill", "eafc_business", dy, "eafc_data_stauts", "12");
        save("eafc_record_save", "eafc_dimension", "2", "eafc_relation_id", archived);
        save("eafc_record_save", "eafc_dimension", "1", "eafc_relation_id", archived);
        // The archived record has two register rows and the transferred one has one. Afterwards
        // each keeps one, so the reverse removes a row only for the record it set back.
        save("eafc_record_save", "eafc_dimension", "2", "eafc_relation_id", transferred);

        assertTrue(run("reverse_archive", "eafc_bill", archived, transferred).isSuccess());
        assertEquals("4", load("eafc_bill", archived).getString("eafc_data_stauts"));
        assertEquals("4", load("eafc_base_bill", archived).getString("eafc_data_stauts"));
        assertEquals("12", load("eafc_base_bill", transferred).getString("eafc_data_stauts"));
        assertEquals(1, count("eafc_record_save", "eafc_relation_id", archived));
        assertEquals(1, count("eafc_record_save", "eafc_relation_id", transferred));
    }

    @Test
    void requireArchiveNumberRewritesTheRecordsAndTheirVolumes() {
        DynamicObject volume = save("eafc_volume", "eafc_archivenum", "Q·10D-V1");
        long bill = pair("eafc_bill", "eafc_business", type("DY", "单据", "eafc_bill"), "eafc_archivenum", "Q·30D-001",
                "eafc_volume_relationid", volume.getPkValue());

        // The number moves the letter in front of the digits in the segment after "·": Q·30D-001
        // becomes Q·D30-001. The linked volume's number is rewritten the same way: Q·10D-V1
        // becomes Q·D10-V1.
        assertTrue(run("require_data_archive_num", "eafc_base_bill", bill).isSuccess());
        assertEquals("Q·D30-001", load("eafc_base_bill", bill).getString("eafc_archivenum"));
        assertEquals("Q·D30-001", load("eafc_bill", bill).getString("eafc_archivenum"));
        assertEquals("Q·D10-V1", load("eafc_volume", volume.getPkValue()).getString("eafc_archivenum"));
    }
}
