package kd.eafc.common.enums;

/**
 * 进项发票类型 (eafc_invoice.invoice_type) and the typed invoice entity that holds each type's
 * records, matched to the invoice on serial_no.
 * <p>
 * The VAT invoices live in eafc_invoice_vat; every other type, known or not, in
 * eafc_invoice_other.
 */
public enum InputInvoiceTypeEnum {
    VAT_SPECIAL(1L, "增值税专用发票", "eafc_invoice_vat"),
    VAT_NORMAL(2L, "增值税普通发票", "eafc_invoice_vat"),
    VAT_ELECTRONIC_SPECIAL(3L, "增值税电子专用发票", "eafc_invoice_vat"),
    VAT_ELECTRONIC_NORMAL(4L, "增值税电子普通发票", "eafc_invoice_vat"),
    OTHER(0L, "其他发票", "eafc_invoice_other");

    private final Long value;
    private final String name;
    private final String entity;

    InputInvoiceTypeEnum(Long value, String name, String entity) {
        this.value = value;
        this.name = name;
        this.entity = entity;
    }

    public Long getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * 发票类型对应的发票实体, eafc_invoice_other for any type not listed
     */
    public static String getEntity(Long invoiceType) {
        for (InputInvoiceTypeEnum type : values()) {
            if (type.value.equals(invoiceType)) {
                return type.entity;
            }
        }
        return OTHER.entity;
    }
}
