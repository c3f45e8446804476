// Stands in for the platform: a property of a DynamicObjectType, with the conversion of values
// set into it and the column that stores it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;

    public DynamicProperty() {
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The column, blank when the property is not stored. */
    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    public Class<?> getPropertyType() {
        return Object.class;
    }

    /** The value a new object holds. */
    public Object getDefaultValue() {
        return null;
    }

    /** Converts a value set into this property to the property's own type. */
    public Object convert(Object value) {
        return value;
    }

    /** The SQL type of the column, null when the property has no column of its own. */
    public String getSqlType() {
        return "VARCHAR";
    }

    /** The value as a statement parameter. */
    public Object toDbValue(Object value) {
        return convert(value);
    }

    /** The value read from the column. */
    public Object fromDbValue(Object value) {
        return convert(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
