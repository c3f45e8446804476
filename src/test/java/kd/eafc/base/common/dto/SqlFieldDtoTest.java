/*
 * Checks how SqlFieldDto turns a requested column type into the final one, with or without an
 * entity property, using eafc_voucher and eafc_category_edit metadata from EntityMetadataCache.
 */
package kd.eafc.base.common.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;

class SqlFieldDtoTest {
    /**
     * Builds the dto from the property (or with no property when null), sets the given type and
     * returns what getFieldType reports.
     */
    private static String type(Object property, String given) {
        SqlFieldDto dto = property == null ? new SqlFieldDto()
            : new SqlFieldDto((kd.bos.dataentity.metadata.IDataEntityProperty) property);
        dto.setFieldType(given);
        return dto.getFieldType();
    }

    @Test
    void columnTypeFollowsTheProperty() {
        MainEntityType voucher = EntityMetadataCache.getDataEntityType("eafc_voucher");
        // A text field gets a length: NVARCHAR on eafc_vouchernum becomes NVARCHAR(50), while INT
        // on the same field stays INT.
        assertEquals("NVARCHAR(50)", type(voucher.getProperty("eafc_vouchernum"), "NVARCHAR"));
        assertEquals("INT", type(voucher.getProperty("eafc_vouchernum"), "INT"));
        TextProp text = new TextProp();
        text.setMaxLenth(200);
        // A max length of 200 gives VARCHAR(200); a VarcharProp with no length set gives 50.
        assertEquals("VARCHAR(200)", type(text, "VARCHAR"));
        assertEquals("VARCHAR(50)", type(new VarcharProp(), "VARCHAR"));
        // eafc_data_stauts comes out as NVARCHAR(50) even when INT is asked; a DATE on eafc_period
        // becomes DATETIME, BIGINT stays.
        assertEquals("NVARCHAR(50)", type(voucher.getProperty("eafc_data_stauts"), "INT"));
        assertEquals("DATETIME", type(voucher.getProperty("eafc_period"), "DATE"));
        assertEquals("BIGINT", type(voucher.getProperty("eafc_period"), "BIGINT"));
        assertEquals("BIGINT", type(voucher.getProperty("eafc_arcorg"), "BIGINT"));
        assertEquals("INT", type(null, "INT"));
    }

    @Test
    void booleanColumnNarrowsOnlyChar() {
        MainEntityType edit = EntityMetadataCache.getDataEntityType("eafc_category_edit");
        // A boolean field narrows CHAR to CHAR(1) but leaves BIT as it is.
        assertEquals("CHAR(1)", type(edit.getProperty("eafc_cata_show"), "CHAR"));
        assertEquals("BIT", type(edit.getProperty("eafc_cata_show"), "BIT"));
    }
}
