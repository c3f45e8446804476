/*
 * Checks the invoice save and delete operations through the platform operation helpers. A save
 * fills the general org from the archive org, numbers the file code and file sign from per-entity
 * serials, keeps serial rows and writes one behaviour log row per invoice. An archiving-method
 * save leaves the general org empty while the numbering goes on. A delete resets the file way of a
 * voucher left with no linked records and removes the invoice's serials. Each test first empties
 * the database and calls orgsAndType(), which fills the three shared fields below.
 */
package kd.eafc.base.operateplugin;

import static kd.eafc.base.operateplugin.ArcTestData.count;
import static kd.eafc.base.operateplugin.ArcTestData.load;
import static kd.eafc.base.operateplugin.ArcTestData.newObj;
import static kd.eafc.base.operateplugin.ArcTestData.pair;
import static kd.eafc.base.operateplugin.ArcTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class InvoiceOpPluginTest {
    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
    }

    /**
     * The fields are null until orgsAndType() runs, so a test that reads them must call it first.
     */
    private DynamicObject fp;
    private DynamicObject general;
    private DynamicObject institution;

    private void orgsAndType() {
        fp = save("eafc_business_type", "number", "FP", "name", "发票", "eafc_billid", "eafc_invoice");
        // An org of type "2" stands alone; the type "1" institution below points at it through
        // eafc_general_org.
        general = save("eafc_arc_org", "number", "G1", "eafc_type", "2");
        institution = save("eafc_arc_org", "number", "J1", "eafc_type", "1", "eafc_general_org", general);
    }

    private DynamicObject[] saveInvoices(OperateOption option, DynamicObject... invoices) {
        OperationResult result = SaveServiceHelper.saveOperate("eafc_invoice", invoices, option);
        // Failure stops the test with the operation's message, so later asserts never read
        // half-saved invoices.
        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject[] stored = new DynamicObject[invoices.length];
        for (int i = 0; i < invoices.length; i++) {
            // Each invoice is reloaded by its id so the asserts see the stored values, not the
            // objects passed in.
            stored[i] = load("eafc_invoice", invoices[i].getPkValue());
        }
        return stored;
    }

    @Test
    void saveFillsGeneralOrgAndNumbersThenKeepsSerialsAndLog() {
        orgsAndType();
        DynamicObject book = save("eafc_book_type", "number", "B1", "name", "总账");
        DynamicObject[] saved = saveInvoices(OperateOption.create(),
                newObj("eafc_invoice", "eafc_business", fp.getPkValue(), "eafc_book_type", book.getPkValue(),
                        "eafc_arcorg", institution.getPkValue()),
                newObj("eafc_invoice", "eafc_business", fp.getPkValue(), "eafc_arcorg", general.getPkValue(),
                        "eafc_file_code", "X-1"));
        // The institution's general org is taken from its eafc_general_org, and the type "2" org
        // is filled with itself.
        assertEquals(general.getPkValue(), saved[0].getLong("eafc_general_org.id"));
        assertEquals(general.getPkValue(), saved[1].getLong("eafc_general_org.id"));
        assertEquals("总账", saved[0].getString("eafc_book_type.name"));
        // The code joins the business number FP and a six-digit serial; the sign joins the
        // business name 发票 and its own serial.
        assertEquals("FP-000001", saved[0].getString("eafc_file_code"));
        assertEquals("发票-000001", saved[0].getString("eafc_file_sign"));
        // A file code given by the caller is kept, yet the invoice still takes the next sign
        // serial, 000002.
        assertEquals("X-1", saved[1].getString("eafc_file_code"));
        assertEquals("发票-000002", saved[1].getString("eafc_file_sign"));
        // two names and one generated number are kept; one "saved" row per invoice
        assertEquals(3, count("eafc_serial", "eafc_entity", "eafc_invoice"));
        assertEquals(2, count("fpy_behavior_log", "fpy_behavior", "1"));

        // the archiving flow keeps the general org; numbers go on from the kept serials
        OperateOption archiving = OperateOption.create();
        // The method travels as an operation variable read by the save plug-ins.
        archiving.setVariableValue("EAFC_OP_METHOD", "METHOD_ARCHIVING");
        DynamicObject third = saveInvoices(archiving,
                newObj("eafc_invoice", "eafc_business", fp.getPkValue(), "eafc_arcorg", institution.getPkValue()))[0];
        assertNull(third.getDynamicObject("eafc_general_org"));
        // Code and sign count separately: one code had been generated before (FP-000001), but two
        // signs had.
        assertEquals("FP-000002", third.getString("eafc_file_code"));
        assertEquals("发票-000003", third.getString("eafc_file_sign"));
    }

    @Test
    void deleteUpdatesTheFileWayOfLinkedVouchersAndRemovesSerials() {
        orgsAndType();
        DynamicObject pz = save("eafc_business_type", "number", "PZ", "eafc_billid", "eafc_voucher");
        DynamicObject dy = save("eafc_business_type", "number", "DY", "eafc_billid", "eafc_bill");
        DynamicObject invoice = saveInvoices(OperateOption.create(),
                newObj("eafc_invoice", "eafc_business", fp.getPkValue(), "eafc_arcorg", general.getPkValue()))[0];
        // Both vouchers start with file way "2"; only the second is later linked to a bill as
        // well.
        long onlyInvoice = pair("eafc_voucher", "eafc_business", pz, "eafc_file_way", "2");
        long alsoBill = pair("eafc_voucher", "eafc_business", pz, "eafc_file_way", "2");
        long bill = pair("eafc_bill", "eafc_business", dy);
        save("eafc_voucher_invoice", "eafc_voucherid", onlyInvoice, "eafc_invoiceid", invoice.getPkValue());
        save("eafc_voucher_invoice", "eafc_voucherid", alsoBill, "eafc_invoiceid", invoice.getPkValue());
        save("eafc_voucher_bill", "eafc_voucherid", alsoBill, "eafc_billid", bill);
        // The invoice holds two serial rows, its generated code and its sign.
        assertEquals(2, count("eafc_serial", "eafc_billid", invoice.getPkValue()));

        OperationResult result = OperationServiceHelper.executeOperate("delete", "eafc_invoice",
                new DynamicObject[]{invoice}, OperateOption.create());
        assertTrue(result.isSuccess(), result.getMessage());
        // The same id loads both a base bill and a voucher, and the delete sets file way "1" on
        // both for the voucher left with no links.
        assertEquals("1", load("eafc_base_bill", onlyInvoice).getString("eafc_file_way"));
        assertEquals("1", load("eafc_voucher", onlyInvoice).getString("eafc_file_way"));
        // alsoBill keeps "2" because it is still linked to a bill.
        assertEquals("2", load("eafc_voucher", alsoBill).getString("eafc_file_way"));
        assertEquals(0, count("eafc_serial", "eafc_billid", invoice.getPkValue()));
    }
}
