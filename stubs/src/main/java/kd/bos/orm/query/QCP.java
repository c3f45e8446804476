// Stands in for the platform: the comparison operators of QFilter.
package kd.bos.orm.query;

public final class QCP {
    public static final String equals = "=";

    private QCP() {
    }
}
