// Stands in for the platform: an entry: the rows of a child table.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private EntryType itemType;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setItemType(EntryType itemType) {
        this.itemType = itemType;
    }

    @Override
    public Class<?> getPropertyType() {
        return null;
    }

    @Override
    public Object convert(Object value) {
        return value == null ? new DynamicObjectCollection(itemType, null) : value;
    }

    @Override
    public String getSqlType() {
        return null;
    }
}
