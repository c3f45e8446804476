package kd.eafc.common.util;

import kd.bos.form.FormShowParameter;

/**
 * 页面工具类
 */
public class PageUtils {

    private PageUtils() {
    }

    /**
     * 获取页面自定义参数的Long值, 不会返回null
     * <p>
     * The opener may have put a Long, a long or an id as text (possibly ""). A number gives its
     * value, text gives its parsed value, and a missing param, blank text or text that is not a
     * whole number gives 0L, so callers can test "== 0L" for "not given".
     */
    public static Long getParamLongVal(FormShowParameter showParameter, String key) {
        Object value = showParameter == null ? null : showParameter.getCustomParam(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || StringUtil.isBlank(value.toString())) {
            return 0L;
        }
        try {
            return Long.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
