// Stands in for the platform: turns Chinese text into pinyin, handing on to pinyin4j.
package kd.bos.ais.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class PinYinUtil {
    private PinYinUtil() {
    }

    /** Each Chinese character becomes its first reading, lower case and without tone; other characters stay. */
    public static String converterToSpell(String text) throws BadHanyuPinyinOutputFormatCombination {
        if (text == null) {
            return "";
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, format);
            sb.append(readings == null || readings.length == 0 ? String.valueOf(c) : readings[0]);
        }
        return sb.toString();
    }
}
