package kd.eafc.common.util;

/**
 * 字符串工具类
 * <p>
 * Blank means what it means in commons-lang: null, "" and text made only of whitespace.
 */
public class StringUtil {

    private StringUtil() {
    }

    /**
     * 是否为空白: null、"" 或只有空白字符
     */
    public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否不为空白
     */
    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
