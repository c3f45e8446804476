// Stands in for the platform: a check-box field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Values;

public class BooleanProp extends DynamicProperty {
    @Override
    public Class<?> getPropertyType() {
        return Boolean.class;
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    public Object convert(Object value) {
        return Values.toBool(value);
    }

    @Override
    public String getSqlType() {
        return "BOOLEAN";
    }
}
