// Stands in for the platform: a DataSet over rows read into memory, keyed by lower-case column name.
package kd.bos.standin;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public final class RowSet implements DataSet {
    private final Iterator<Map<String, Object>> rows;

    public RowSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    public static RowSet read(ResultSet rs) throws java.sql.SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData md = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
            }
            rows.add(row);
        }
        return new RowSet(rows);
    }

    /** The rows of a query, keyed by the selected names. */
    public static RowSet of(kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            Map<String, Object> map = new HashMap<>();
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                map.put(p.getName().toLowerCase(), row.get(p.getName()));
            }
            list.add(map);
        }
        return new RowSet(list);
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        Map<String, Object> row = rows.next();
        return new Row() {
            private Object get(String field) {
                return row.get(field.toLowerCase());
            }

            @Override
            public Integer getInteger(String field) {
                return get(field) == null ? null : Values.toInt(get(field));
            }

            @Override
            public Long getLong(String field) {
                return get(field) == null ? null : Values.toLong(get(field));
            }

            @Override
            public String getString(String field) {
                return Values.toStr(get(field));
            }

            @Override
            public Date getDate(String field) {
                return Values.toDate(get(field));
            }
        };
    }

    /**
     * On the platform a DataSet that is not closed keeps holding its resources, but closing this
     * one frees nothing, so a missing close has no visible effect here.
     */
    @Override
    public void close() {
        // nothing held open
    }
}
