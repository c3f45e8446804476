// Stands in for the platform: the row type of an entry, stored in its own table under its parent's id.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {
    private String parentColumn = "fid";

    public EntryType(String name) {
        super(name);
    }

    /** The column that holds the parent row's id. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }
}
