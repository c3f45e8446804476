// Stands in for the platform: a multi-language text field; its value is kept as the text of the current language.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.ILocaleString;

public class MuliLangTextProp extends TextProp {
    @Override
    public Class<?> getPropertyType() {
        return ILocaleString.class;
    }
}
