/*
 * Reads the client runtime metadata of entry eafc_entryfile on eafc_base_bill through
 * OutMetaExcelHelper, checks its id and the zh_CN header of its eafc_filetype column, and expects
 * an empty map for an unknown entry key.
 */
package kd.eafc.base.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class OutMetaExcelHelperTest {
    @SuppressWarnings("unchecked")
    @Test
    void findsTheEntryWithItsColumnsInTheClientMetadata() {
        Map<String, Object> entry = OutMetaExcelHelper.getEntryRuntimeMeta("eafc_base_bill", "eafc_entryfile");
        assertEquals("eafc_entryfile", entry.get("id"));
        List<Map<String, Object>> columns = (List<Map<String, Object>>) entry.get("columns");
        // The get fails the test when no column has dataIndex eafc_filetype.
        Map<String, Object> fileType = columns.stream().filter(c -> "eafc_filetype".equals(c.get("dataIndex")))
            .findFirst().get();
        assertEquals("文件类型", ((Map<String, Object>) fileType.get("header")).get("zh_CN"));
        assertTrue(OutMetaExcelHelper.getEntryRuntimeMeta("eafc_base_bill", "no_such_entry").isEmpty());
    }
}
