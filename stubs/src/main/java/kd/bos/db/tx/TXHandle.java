// Stands in for the platform: an open transaction scope; closing it commits unless markRollback was called.
package kd.bos.db.tx;

import kd.bos.standin.Database;

public class TXHandle implements AutoCloseable {
    private final Database.Scope scope;

    TXHandle(Database.Scope scope) {
        this.scope = scope;
    }

    public void markRollback() {
        scope.markRollback();
    }

    public void commit() {
        scope.commit();
    }

    @Override
    public void close() {
        scope.close();
    }
}
