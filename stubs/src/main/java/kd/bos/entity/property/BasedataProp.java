// Stands in for the platform: a base-data reference; it holds the referenced record, or a raw id that code set.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.LazyRef;
import kd.bos.standin.Values;

public class BasedataProp extends DynamicProperty {
    private String baseEntityId;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }

    @Override
    public Object convert(Object value) {
        return Values.toRef(value);
    }

    @Override
    public String getSqlType() {
        return "BIGINT";
    }

    @Override
    public Object toDbValue(Object value) {
        return Values.toLong(value);
    }

    @Override
    public Object fromDbValue(Object value) {
        long id = Values.toLong(value);
        return id == 0 ? null : new LazyRef(id);
    }
}
