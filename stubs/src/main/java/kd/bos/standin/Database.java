// Stands in for the platform: the one embedded H2 database behind every DBRoute, with the
// transaction scopes that kd.bos.db.tx.TX opens on it.
package kd.bos.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.exception.KDException;

public final class Database {
    /**
     * One connection and one scope stack serve every thread, so all threads share a single
     * transaction state here, whereas the platform keeps each thread's transaction apart.
     */
    private static Connection connection;
    private static final Deque<Scope> SCOPES = new ArrayDeque<>();

    private Database() {
    }

    /** The process-wide connection; the schema is created from the metadata on first use. */
    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection("jdbc:h2:mem:eafc;DB_CLOSE_DELAY=-1", "sa", "");
            } catch (SQLException e) {
                throw new KDException(e.getMessage(), e);
            }
            Schema.create();
        }
        return connection;
    }

    public static void execute(String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp)) {
                value = new java.sql.Timestamp(((java.util.Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
        return ps;
    }

    public interface RowReader<T> {
        T read(ResultSet rs) throws Exception;
    }

    public static <T> T query(String sql, Object[] params, RowReader<T> reader) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return reader.read(rs);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Removes every row of every table, and every cached value, for a fresh start. */
    public static void clear() {
        kd.bos.cache.CacheFactory.clear();
        execute("SET REFERENTIAL_INTEGRITY FALSE");
        query("select table_name from information_schema.tables where table_schema = 'PUBLIC'", null, rs -> {
            java.util.List<String> tables = new java.util.ArrayList<>();
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
            for (String table : tables) {
                if (!"T_META_OBJECTTYPEREF".equalsIgnoreCase(table)) {
                    execute("TRUNCATE TABLE " + table);
                }
            }
            return null;
        });
    }

    // ---- transaction scopes ----

    /** One open TX scope: the outermost begins the transaction, inner ones hold a savepoint. */
    public static final class Scope {
        private final boolean owner;
        private final Savepoint savepoint;
        private final boolean joined;
        private boolean rollback;
        private boolean closed;

        private Scope(boolean owner, Savepoint savepoint, boolean joined) {
            this.owner = owner;
            this.savepoint = savepoint;
            this.joined = joined;
        }

        public void markRollback() {
            rollback = true;
        }

        public void commit() {
            if (owner && !rollback) {
                try {
                    connection().commit();
                } catch (SQLException e) {
                    throw new KDException(e.getMessage(), e);
                }
            }
        }

        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            SCOPES.remove(this);
            try {
                Connection c = connection();
                if (owner) {
                    if (rollback) {
                        c.rollback();
                    } else {
                        c.commit();
                    }
                    c.setAutoCommit(true);
                } else if (savepoint != null) {
                    if (rollback) {
                        c.rollback(savepoint);
                    } else {
                        c.releaseSavepoint(savepoint);
                    }
                } else if (joined && rollback) {
                    // a joined scope that rolls back takes the scope it joined with it
                    for (Scope s : SCOPES) {
                        s.rollback = true;
                        if (s.owner || s.savepoint != null) {
                            break;
                        }
                    }
                }
            } catch (SQLException e) {
                throw new KDException(e.getMessage(), e);
            }
        }
    }

    /**
     * Opens a scope. required joins the open transaction; requiresNew nests under a savepoint;
     * notSupported runs in whatever state the connection is in.
     */
    public static Scope begin(String kind) {
        try {
            Connection c = connection();
            Scope scope;
            if ("notSupported".equals(kind)) {
                // When a transaction is open, notSupported work still runs inside it here and is
                // rolled back with it; the platform suspends the transaction, so such work stands
                // on its own.
                scope = new Scope(false, null, false);
            } else if (c.getAutoCommit()) {
                c.setAutoCommit(false);
                scope = new Scope(true, null, false);
            } else if ("requiresNew".equals(kind)) {
                // requiresNew inside an open transaction is only a savepoint on the same
                // connection here, so an outer rollback also undoes its work; on the platform it
                // is a transaction of its own that commits independently.
                scope = new Scope(false, c.setSavepoint(), false);
            } else {
                scope = new Scope(false, null, true);
            }
            SCOPES.push(scope);
            return scope;
        } catch (SQLException e) {
            throw new KDException(e.getMessage(), e);
        }
    }
}
