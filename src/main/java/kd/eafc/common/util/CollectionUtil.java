package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 集合工具类
 */
public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * 转换为Long集合
     * <p>
     * Numbers keep their value; anything else goes through its text, so "12" and 12 both give
     * 12L. Null and blank elements are left out (a path "!5!9" split on "!" gives [5, 9]);
     * other text that is not a number throws NumberFormatException. A null collection gives an
     * empty list. The result is a new, mutable list in the order of the input.
     */
    public static List<Long> convertToLongList(Collection<?> values) {
        List<Long> ret = new ArrayList<>(values == null ? 0 : values.size());
        if (values != null) {
            for (Object value : values) {
                addLong(ret, value);
            }
        }
        return ret;
    }

    /**
     * 转换为Long集合, 规则同 {@link #convertToLongList(Collection)}
     */
    public static List<Long> convertToLongList(Object[] values) {
        List<Long> ret = new ArrayList<>(values == null ? 0 : values.length);
        if (values != null) {
            for (Object value : values) {
                addLong(ret, value);
            }
        }
        return ret;
    }

    private static void addLong(List<Long> ret, Object value) {
        if (value instanceof Number) {
            ret.add(((Number) value).longValue());
        } else if (value != null && StringUtil.isNotBlank(value.toString())) {
            ret.add(Long.valueOf(value.toString().trim()));
        }
    }
}
