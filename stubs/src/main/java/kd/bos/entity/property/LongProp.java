// Stands in for the platform: a long field, and the primary key of every type.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Values;

public class LongProp extends DynamicProperty implements ISimpleProperty {
    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }

    @Override
    public Object convert(Object value) {
        return Values.toLong(value);
    }

    @Override
    public String getSqlType() {
        return "BIGINT";
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(getName(), value);
    }
}
