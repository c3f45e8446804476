// Stands in for the platform: the user's internationalisation settings (every user has the default date format).
package kd.bos.servicehelper.inte;

public final class InteServiceHelper {
    private InteServiceHelper() {
    }

    public static String getDateFormat(Long userId) {
        return "yyyy-MM-dd";
    }
}
