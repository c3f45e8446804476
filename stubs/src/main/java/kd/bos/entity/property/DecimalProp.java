// Stands in for the platform: a decimal field.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Values;

public class DecimalProp extends DynamicProperty {
    @Override
    public Class<?> getPropertyType() {
        return BigDecimal.class;
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }

    @Override
    public Object convert(Object value) {
        return Values.toDecimal(value);
    }

    @Override
    public String getSqlType() {
        return "DECIMAL(23,10)";
    }
}
