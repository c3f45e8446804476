// Stands in for the platform: the metadata service.
package kd.bos.service.metadata;

public interface MetadataService {
    /** The form's client layout as JSON: its entries ("items"), each with "id", "columns" and its own "items". */
    String loadClientFormMeta(String formId);
}
