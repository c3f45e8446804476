/*
 * Describes one table column by table name, field name, type text, display name, class name, sort
 * order and form ID, and can hold the metadata property the column comes from. Only the
 * single-argument constructor stores a property, and there is no setter for it. The type rewriting
 * in setFieldType therefore happens only on objects built that way. The three-argument constructor
 * assigns the type verbatim.
 */
package kd.eafc.base.common.dto;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;

public class SqlFieldDto {
    private String tableName;
    private String fieldName;
    private String fieldType;

    private String localName;
    private String className;
    //字段排序
    private String seq;

    //表单ID
    private  String formId;
    /**
     * Metadata property whose kind drives setFieldType; it is null for objects from the
     * no-argument or three-argument constructor, and then setFieldType stores its argument as
     * given.
     */
    private IDataEntityProperty property;


    public SqlFieldDto() {
    }

    public SqlFieldDto(IDataEntityProperty property) {
        this.property = property;
    }

    /**
     * Assigns the type text directly, bypassing setFieldType, since no property is held here to
     * rewrite it by.
     */
    public SqlFieldDto(String tableName, String fieldName, String fieldType) {
        this.tableName = tableName;
        this.fieldName = fieldName;
        this.fieldType = fieldType;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldType() {
        return fieldType;
    }


    /**
     * Rewrites the type according to the property kind. On a TextProp, a type other than NVARCHAR
     * or VARCHAR passes through as given.
     */
    public void setFieldType(String fieldType) {
        if (property != null) {
            if (property instanceof TextProp) {
                TextProp prop = (TextProp) property;
                if ("NVARCHAR".equals(fieldType) || "VARCHAR".equals(fieldType)) {
                    // A max length of 0 falls back to 50: a TextProp with max length 0 and
                    // "NVARCHAR" gives "NVARCHAR(50)"; with max length 200 and "VARCHAR" it gives
                    // "VARCHAR(200)".
                    int maxLenth = prop.getMaxLenth() == 0 ? 50 : prop.getMaxLenth();
                    prop.getMinLenth();
                    String range = String.format("(%s)", maxLenth);
                    this.fieldType = fieldType + range;
                } else {
                    this.fieldType = fieldType;
                }

            } else if (property instanceof VarcharProp) {
                VarcharProp prop = (VarcharProp) property;
                // Every VarcharProp gets a fixed length of 50 appended to whatever type is passed,
                // e.g. "VARCHAR" becomes "VARCHAR(50)"; the property's own lengths are not read.
                String range = String.format("(%s)", 50);
                this.fieldType = fieldType + range;

            } else if (property instanceof ComboProp) {
                // Combo properties ignore the argument and always get "NVARCHAR(50)".
                this.fieldType = "NVARCHAR(50)";
            } else if (property instanceof DateTimeProp) {
                if ("TIMESTAMP".equals(fieldType) || "DATE".equals(fieldType)) {
                    // Both "TIMESTAMP" and "DATE" map to "DATETIME"; any other type, such as
                    // "DATETIME" itself, is kept.
                    this.fieldType = "DATETIME";
                } else {
                    this.fieldType = fieldType;
                }
            } else if (property instanceof BooleanProp) {
                BooleanProp prop = (BooleanProp) property;
                if ("CHAR".equals(fieldType)) {

                    // Only the exact text "CHAR" becomes "CHAR(1)"; for example "CHAR(1)" or "BIT"
                    // passes through unchanged.
                    this.fieldType = "CHAR(1)";
                } else {

                    this.fieldType = fieldType;
                }
            } else {
                System.out.println(property);
                // Any other property kind keeps the given type, after the property is printed to
                // standard output.
                this.fieldType = fieldType;
            }
        } else {
            this.fieldType = fieldType;
        }
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getLocalName() {
        return localName;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    @Override
    public String toString() {
        // The property is left out of the text, so two objects that differ only in their property
        // print the same.
        return "SqlFieldDto{" +
                "tableName='" + tableName + '\'' +
                ", fieldName='" + fieldName + '\'' +
                ", fieldType='" + fieldType + '\'' +
                ", localName='" + localName + '\'' +
                ", className='" + className + '\'' +
                ", seq='" + seq + '\'' +
                ", formId='" + formId + '\'' +
                '}';
    }
}
