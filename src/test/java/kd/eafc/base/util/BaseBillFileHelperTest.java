/*
 * Checks BaseBillFileHelper.getFileCount, which writes eafc_filecount into each given base bill.
 * The count covers a bill's own entry files, the bills and invoices linked to it, the records
 * linked to those bills and their attachments. The test stores a small web of bills, invoices,
 * link rows and attachments, loads three base bills and runs the helper once over them.
 */
package kd.eafc.base.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class BaseBillFileHelperTest {
    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
    }

    /**
     * A null business leaves the field unset; each file adds one entry row named f0, f1 and so on.
     */
    private static DynamicObject saved(String entity, Object business, int files) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        if (business != null) {
            obj.set("eafc_business", business);
        }
        for (int i = 0; i < files; i++) {
            obj.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_filename", "f" + i);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * The source always goes into eafc_voucherid, even when it is a bill rather than a voucher, as
     * with b1 below.
     */
    private static void link(String relation, String field, DynamicObject from, DynamicObject to) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(relation);
        row.set("eafc_voucherid", from.getPkValue());
        row.set(field, to.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private static DynamicObject businessType(String number) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("eafc_business_type");
        type.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {type});
        return type;
    }

    @Test
    void countsTheFilesOfVouchersWithTheirBillsInvoicesAndAttachments() {
        DynamicObject pz = businessType("PZ");
        DynamicObject v1 = saved("eafc_base_bill", pz, 2);
        DynamicObject v2 = saved("eafc_base_bill", pz, 0);
        DynamicObject other = saved("eafc_base_bill", businessType("DY"), 1);
        DynamicObject b1 = saved("eafc_bill", null, 2);
        DynamicObject b2 = saved("eafc_bill", null, 1);
        DynamicObject linkedToBill = saved("eafc_bill", null, 3);
        link("eafc_voucher_bill", "eafc_billid", v1, b1);
        link("eafc_voucher_bill", "eafc_billid", v1, b2);
        link("eafc_voucher_bill", "eafc_billid", v2, b1);
        // b1 stands on the voucher side here, which gives b1 a linked record of its own.
        link("eafc_voucher_bill", "eafc_billid", b1, linkedToBill);
        AttachmentServiceHelper.attach("eafc_base_bill", linkedToBill.getPkValue(), "attachmentpanel", "a.pdf");
        AttachmentServiceHelper.attach("eafc_base_bill", linkedToBill.getPkValue(), "attachmentpanel", "b.pdf");
        DynamicObject i1 = BusinessDataServiceHelper.newDynamicObject("eafc_invoice");
        DynamicObject i2 = BusinessDataServiceHelper.newDynamicObject("eafc_invoice");
        SaveServiceHelper.save(new DynamicObject[] {i1, i2});
        link("eafc_voucher_invoice", "eafc_invoiceid", v1, i1);
        link("eafc_voucher_invoice", "eafc_invoiceid", v1, i2);
        AttachmentServiceHelper.attach("eafc_invoice", i1.getPkValue(), "attachmentpanel", "inv.pdf");

        // The asserts take the records in the order v1, v2, other.
        DynamicObject[] records = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_business,eafc_entryfile.id,"
            + "eafc_filecount", new QFilter("id", "in", Arrays.asList(v1.getPkValue(), v2.getPkValue(),
                other.getPkValue())).toArray());
        // v2's business is set again as a raw id, so the helper must resolve a reference held as
        // an id.
        records[1].set("eafc_business", pz.getPkValue());
        // The DY record starts at 9, and the assert below shows the helper leaves it as it was.
        records[2].set("eafc_filecount", 9);
        new BaseBillFileHelper(Arrays.asList(records)).getFileCount();

        // v1: itself 1 + 2 files; bills 2 + their 3 files; the record linked to b1 1 + 2 attachments;
        // invoices 2 + 1 attachment
        assertEquals(14, records[0].getInt("eafc_filecount"));
        // v2: itself 1; b1 1 + 2 files; the record linked to b1 1 + 2 attachments
        assertEquals(7, records[1].getInt("eafc_filecount"));
        // linkedToBill's own three entry files appear in neither sum above; only its two
        // attachments count.
        assertEquals(9, records[2].getInt("eafc_filecount"));
    }
}
