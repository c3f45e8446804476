// Stands in for the platform: opens transaction scopes on the embedded database.
package kd.bos.db.tx;

import kd.bos.standin.Database;

public final class TX {
    private TX() {
    }

    public static TXHandle required() {
        return new TXHandle(Database.begin("required"));
    }

    public static TXHandle requiresNew() {
        return new TXHandle(Database.begin("requiresNew"));
    }

    public static TXHandle notSupported() {
        return new TXHandle(Database.begin("notSupported"));
    }
}
