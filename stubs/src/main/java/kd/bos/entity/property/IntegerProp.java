// Stands in for the platform: an integer field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Values;

public class IntegerProp extends DynamicProperty {
    @Override
    public Class<?> getPropertyType() {
        return Integer.class;
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    @Override
    public Object convert(Object value) {
        return Values.toInt(value);
    }

    @Override
    public String getSqlType() {
        return "INT";
    }
}
