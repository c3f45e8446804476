// Stands in for the platform: raw SQL on the embedded database, with positional parameters.
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.SqlParameter;
import kd.bos.standin.Database;
import kd.bos.standin.RowSet;

/**
 * Route and algoKey are ignored: every query runs on the embedded database, whereas the platform's
 * route picks the database.
 */
public final class DB {
    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return Database.query(sql, values(params), handler::handle);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Database.query(sql, null, RowSet::read);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return Database.query(sql.getSql(), sql.getParams(), RowSet::read);
    }

    private static Object[] values(Object[] params) {
        if (params == null) {
            return null;
        }
        Object[] values = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            values[i] = params[i] instanceof SqlParameter ? ((SqlParameter) params[i]).getValue() : params[i];
        }
        return values;
    }
}
