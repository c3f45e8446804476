// Stands in for the platform: the id generator (the stand-in's one sequence).
package kd.bos.id;

import kd.bos.standin.Orm;

public final class ID {
    private ID() {
    }

    public static long genLongId() {
        return Orm.newId();
    }
}
