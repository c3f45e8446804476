/*
 * Checks that saving a business type through the save operation refreshes the cache that
 * BusinessTypeConfig keeps by business number. CategoryTree builds the fixture tree, where ZDY
 * maps to eafc_bill. The test repoints ZDY to eafc_voucher, saves it, and reads the cache again.
 */
package kd.eafc.base.operateplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.eafc.base.CategoryTree;
import kd.eafc.common.dto.archive.BusinessTypeConfig;

class BusinessTypeOpPluginTest {
    @BeforeEach
    void clean() {
        kd.bos.standin.Database.clear();
    }

    @Test
    void savingABusinessTypeRefreshesTheCache() {
        CategoryTree t = new CategoryTree();
        // Reading before the change shows that the old form is served, so the later read can only
        // pass if the save refreshed the cache.
        assertEquals("eafc_bill", BusinessTypeConfig.getBusinessObjCacheByBusNum("ZDY").getFormId());

        // The type is reloaded from storage, so only eafc_billid differs from the stored record.
        DynamicObject zdy = BusinessDataServiceHelper.loadSingle(t.zdy.getPkValue(), "eafc_business_type");
        zdy.set("eafc_billid", "eafc_voucher");
        assertTrue(OperationServiceHelper.executeOperate("save", "eafc_business_type", new DynamicObject[] {zdy},
            OperateOption.create()).isSuccess());
        assertEquals("eafc_voucher", BusinessTypeConfig.getBusinessObjCacheByBusNum("ZDY").getFormId());
    }
}
