// Stands in for the platform: a plain varchar field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Values;

public class VarcharProp extends DynamicProperty {
    @Override
    public Class<?> getPropertyType() {
        return String.class;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    @Override
    public Object convert(Object value) {
        return Values.toStr(value);
    }
}
