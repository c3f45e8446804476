// Stands in for the platform: the id service (the stand-in's one sequence).
package kd.bos.id;

import kd.bos.standin.Orm;

public final class IDService {
    private static final IDService INSTANCE = new IDService();

    private IDService() {
    }

    public static IDService get() {
        return INSTANCE;
    }

    public long genLongId() {
        return Orm.newId();
    }
}
