/*
 * Prints a stored base bill through Printer and checks that the single printed record has the
 * bill's id, its header file code and its first entry row's file name.
 */
package kd.eafc.base.printplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Printer;

class BaseBillFilePrintServicePluginTest {
    @Test
    void printsTheStoredBaseBillWithItsHeaderFirst() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("eafc_base_bill");
        bill.set("eafc_file_code", "KU-2024-0001");
        bill.getDynamicObjectCollection("eafc_entryfile").addNew().set("eafc_filename", "voucher.pdf");
        SaveServiceHelper.save(new DynamicObject[] {bill});

        List<DynamicObject> printed = Printer.print("eafc_base_bill", bill.getPkValue());

        assertEquals(1, printed.size());
        assertEquals(bill.getPkValue(), printed.get(0).getPkValue());
        assertEquals("KU-2024-0001", printed.get(0).getString("eafc_file_code"));
        assertEquals("voucher.pdf",
            printed.get(0).getDynamicObjectCollection("eafc_entryfile").get(0).getString("eafc_filename"));
    }
}
