// Stands in for the platform: flat queries through the ORM: one row per record, or per entry row when entry fields are selected.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Orm;
import kd.bos.standin.RowSet;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Orm.query(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Orm.query(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Orm.query(entity, fields, filters, orderBy, top);
    }

    /**
     * The algoKey argument is ignored in this stub, unlike the platform, which uses it to label
     * the query.
     */
    public static DynamicObjectCollection query(String algoKey, String entity, String fields, QFilter[] filters,
        String orderBy, int top) {
        return Orm.query(entity, fields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Orm.queryIds(entity, filters, null, 1).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter("id", "=", pk).toArray());
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return Orm.queryIds(entity, filters, orderBy, top);
    }

    /**
     * Here too the algoKey is ignored.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return RowSet.of(Orm.query(entity, fields, filters, orderBy, -1));
    }
}
