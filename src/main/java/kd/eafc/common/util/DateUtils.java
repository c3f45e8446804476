package kd.eafc.common.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 * <p>
 * All methods use the JVM's default time zone, which stands for the context time zone.
 * SimpleDateFormat is not thread-safe, so each call makes its own.
 */
public class DateUtils {

    /** 默认日期格式 */
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    /** 默认日期时间格式 */
    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * Patterns parseDate tries, in this order: every plain date form with a time of day before
     * the same form without one, so "2024-03-05 10:20:30" keeps its time.
     */
    private static final String[] PARSE_PATTERNS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd",
            "yyyyMMddHHmmss", "yyyyMMdd"};

    private DateUtils() {
    }

    /**
     * 按格式格式化日期, 日期为空时返回null
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按默认格式(yyyy-MM-dd)格式化日期
     */
    public static String format(Date date) {
        return format(date, DATE_PATTERN);
    }

    /**
     * 按格式格式化日期, 日期为空时返回null (an empty period stays empty)
     */
    public static String formatDate(Date date, String pattern) {
        return format(date, pattern);
    }

    /**
     * 格式化为日期时间(yyyy-MM-dd HH:mm:ss)
     */
    public static String formatDateTime(Date date) {
        return format(date, DATE_TIME_PATTERN);
    }

    /**
     * 解析日期字符串
     * <p>
     * Tries yyyy-MM-dd, yyyy/MM/dd and yyyyMMdd, each with and without a time of day (HH:mm:ss,
     * HH:mm; yyyyMMddHHmmss for the compact form). The whole text, trimmed, must match and the
     * values must be real (no 2024-02-30). Returns null for null, blank or anything else.
     */
    public static Date parseDate(String text) {
        if (StringUtil.isBlank(text)) {
            return null;
        }
        String value = text.trim();
        for (String pattern : PARSE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * 获取日期所在月的最后一天(月末), 时分秒清零
     * <p>
     * Example: 2024-02-10 15:30 gives 2024-02-29 00:00:00.000. Null gives null.
     */
    public static Date getLastDateOfMonthZone(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 获取月份, 从0开始 (Calendar.MONTH: January is 0, December is 11)
     */
    public static int getMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH);
    }
}
