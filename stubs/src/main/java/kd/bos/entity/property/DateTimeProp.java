// Stands in for the platform: a date-time field.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Values;

public class DateTimeProp extends DynamicProperty {
    @Override
    public Class<?> getPropertyType() {
        return Date.class;
    }

    @Override
    public Object convert(Object value) {
        return Values.toDate(value);
    }

    @Override
    public String getSqlType() {
        return "TIMESTAMP";
    }
}
