package kd.eafc.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 案卷工具类
 */
public class VolumeUtil {

    private VolumeUtil() {
    }

    /**
     * 获取日期所在月的开始时间和结束时间
     * <p>
     * Returns {first day 00:00:00.000, last day 23:59:59.999} of the date's month, for use as
     * inclusive bounds (>= and <=). Example: 2024-02-10 gives 2024-02-01 00:00:00.000 and
     * 2024-02-29 23:59:59.999. The date must not be null.
     */
    public static Date[] getDateMonthStartAndEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date start = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        Date end = calendar.getTime();
        return new Date[]{start, end};
    }
}
