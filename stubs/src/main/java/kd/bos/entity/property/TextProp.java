// Stands in for the platform: a text field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Values;

public class TextProp extends DynamicProperty {
    private int maxLenth;
    private int minLenth;

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public int getMinLenth() {
        return minLenth;
    }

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
