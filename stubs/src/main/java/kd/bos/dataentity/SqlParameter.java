// Stands in for the platform: a parameter of a raw SQL statement, bound by position.
package kd.bos.dataentity;

public class SqlParameter {
    private final Object value;

    public SqlParameter(String name, int sqlType, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
