// Stands in for the platform: id generation.
package kd.bos.servicehelper;

import kd.bos.standin.Orm;

public final class DBServiceHelper {
    private DBServiceHelper() {
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Orm.newId();
        }
        return ids;
    }
}
