// Stands in for the platform's ORM over the embedded database: flat queries, full loads (entries
// included, references loaded when read), saves that insert or update by id, partial updates,
// and deletes.
package kd.bos.standin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000_000L);

    private Orm() {
    }

    /** A new unique id. */
    public static long newId() {
        // Ids come from a counter held in this JVM, so they start again from the same value on
        // every run and are unique only within one process, whereas the platform issues ids that
        // stay unique across processes and restarts.
        return IDS.incrementAndGet();
    }

    // ---- queries ----

    /** Flat rows keyed by the selected names as written; entry fields give one row per entry row. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = MetadataLoader.get(entity);
        SqlQuery q = new SqlQuery(type);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<String> names = new ArrayList<>();
        StringBuilder select = new StringBuilder();
        for (String f : fields == null || fields.trim().isEmpty() ? new String[] {"id"} : fields.split(",")) {
            String name = f.trim();
            if (name.isEmpty() || names.contains(name)) {
                continue;
            }
            SqlQuery.Column c = q.resolve(name);
            DynamicProperty p = columnProperty(c);
            p.setName(name);
            p.setDisplayName(c.prop == null ? new LocaleString(name) : c.prop.getDisplayName());
            rowType.addProperty(p);
            names.add(name);
            select.append(select.length() == 0 ? "" : ", ").append(c.expr);
        }
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        String sql = "select " + select + q.from() + where + order + (top > 0 ? " limit " + top : "");
        return Database.query(sql, q.params.toArray(), rs -> {
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
            while (rs.next()) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < names.size(); i++) {
                    DynamicProperty p = rowType.getProperty(names.get(i));
                    row.setStored(names.get(i), p.fromDbValue(rs.getObject(i + 1)));
                }
                rows.add(row);
            }
            rows.setModified(false);
            return rows;
        });
    }

    private static DynamicProperty columnProperty(SqlQuery.Column c) {
        if (c.ref || c.prop == null) {
            return new LongProp();
        }
        try {
            return c.prop.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    /** The distinct primary keys of the matching records, in order; top -1 means all. */
    public static List<Object> queryIds(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = MetadataLoader.get(entity);
        SqlQuery q = new SqlQuery(type);
        String where = q.where(filters);
        String order = q.orderBy(orderBy);
        String sql = "select " + q.pk() + q.from() + where + order;
        return Database.query(sql, q.params.toArray(), rs -> {
            Set<Object> ids = new LinkedHashSet<>();
            while (rs.next() && (top < 0 || ids.size() < top)) {
                ids.add(rs.getLong(1));
            }
            return new ArrayList<>(ids);
        });
    }

    // ---- loads ----

    public static DynamicObject loadOne(String entity, Object id) {
        DynamicObject[] found = load(MetadataLoader.get(entity), Collections.singletonList(id));
        return found.length == 0 ? null : found[0];
    }

    /** Complete records for those ids, in the order of the ids; missing ids are left out. */
    public static DynamicObject[] load(MainEntityType type, List<?> ids) {
        Map<Long, DynamicObject> byId = loadRows(type, null, ids);
        return byId.values().toArray(new DynamicObject[0]);
    }

    private static Map<Long, DynamicObject> loadRows(DynamicObjectType type, EntryType entry, List<?> ids) {
        return loadRows(type, entry, ids, new java.util.IdentityHashMap<>());
    }

    private static Map<Long, DynamicObject> loadRows(DynamicObjectType type, EntryType entry, List<?> ids,
        Map<DynamicObject, Long> parents) {
        Map<Long, DynamicObject> result = new LinkedHashMap<>();
        if (ids.isEmpty() || type.getAlias() == null) {
            return result;
        }
        List<Object> params = new ArrayList<>();
        for (Object id : ids) {
            params.add(Values.toLong(id));
        }
        String marks = String.join(", ", Collections.nCopies(params.size(), "?"));
        String keyColumn = entry == null ? type.getPrimaryKey().getAlias() : entry.getParentColumn();
        String sql = "select * from " + type.getAlias() + " where " + keyColumn + " in (" + marks + ")"
            + (entry == null ? "" : " order by fseq, " + type.getPrimaryKey().getAlias());
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        Database.query(sql, params.toArray(), rs -> {
            while (rs.next()) {
                DynamicObject row = new DynamicObject(type);
                for (IDataEntityProperty ip : type.getProperties()) {
                    DynamicProperty p = (DynamicProperty) ip;
                    if (!(p instanceof EntryProp)) {
                        row.setStored(p.getName(), p.fromDbValue(column(rs, p.getAlias())));
                    }
                }
                row.getDataEntityState().setFromDatabase(true);
                rows.put(rs.getLong(type.getPrimaryKey().getAlias()), row);
                if (entry != null) {
                    parents.put(row, rs.getLong(entry.getParentColumn()));
                }
            }
            return null;
        });
        if (entry == null) {
            for (Object id : params) {
                if (rows.containsKey(id)) {
                    result.put((Long) id, rows.get(id));
                }
            }
        } else {
            result = rows;
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp) {
                EntryType et = (EntryType) ((EntryProp) ip).getDynamicCollectionItemPropertyType();
                Map<DynamicObject, Long> childParents = new java.util.IdentityHashMap<>();
                Map<Long, DynamicObject> children = loadRows(et, et, new ArrayList<>(rows.keySet()), childParents);
                for (DynamicObject parent : rows.values()) {
                    parent.setStored(ip.getName(), new DynamicObjectCollection(et, parent));
                }
                for (DynamicObject child : children.values()) {
                    DynamicObject parent = rows.get(childParents.get(child));
                    DynamicObjectCollection list = (DynamicObjectCollection) parent.getStored(ip.getName());
                    list.add(child);
                }
                for (DynamicObject parent : rows.values()) {
                    ((DynamicObjectCollection) parent.getStored(ip.getName())).setModified(false);
                }
            }
        }
        for (DynamicObject row : rows.values()) {
            row.getDirtyProperties().clear();
        }
        return result;
    }

    private static Object column(ResultSet rs, String column) {
        try {
            return rs.getObject(column);
        } catch (java.sql.SQLException e) {
            throw new KDException("no column " + column + ": " + e.getMessage(), e);
        }
    }

    // ---- writes ----

    /** Inserts new records (giving those with id 0 a new id) and rewrites stored ones, entries included. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            write(obj, null, 0L, false);
        }
    }

    /** Writes only the changed fields of stored records, and the entries whose rows changed. */
    public static void update(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            write(obj, null, 0L, true);
        }
    }

    private static void write(DynamicObject obj, EntryType entry, long parentId, boolean partial) {
        DynamicObjectType type = obj.getDynamicObjectType();
        String table = type.getAlias();
        if (table == null) {
            throw new KDException(type.getName() + " has no table");
        }
        String pkColumn = type.getPrimaryKey().getAlias();
        long id = Values.toLong(obj.getStored("id"));
        boolean exists = id != 0 && Database.query("select 1 from " + table + " where " + pkColumn + " = ?",
            new Object[] {id}, ResultSet::next);
        if (partial && !exists) {
            return;
        }
        if (id == 0) {
            id = newId();
            obj.setStored("id", id);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp || "id".equals(p.getName())
                || (partial && !obj.getDirtyProperties().contains(p.getName()))) {
                continue;
            }
            columns.add(p.getAlias());
            Object v = obj.getStored(p.getName());
            values.add(p instanceof BasedataProp ? Values.toLong(v) : p.toDbValue(v));
        }
        if (entry != null) {
            columns.add(entry.getParentColumn());
            values.add(parentId);
        }
        if (exists) {
            if (!columns.isEmpty()) {
                StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
                }
                values.add(id);
                Database.update(sql.append(" where ").append(pkColumn).append(" = ?").toString(), values.toArray());
            }
        } else {
            columns.add(0, pkColumn);
            values.add(0, id);
            Database.update("insert into " + table + " (" + String.join(", ", columns) + ") values ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp) {
                DynamicObjectCollection rows = (DynamicObjectCollection) obj.getStored(ip.getName());
                if (!partial || rows != null && (rows.isModified() || rows.stream().anyMatch(r -> !r.getDirtyProperties().isEmpty()))) {
                    writeRows((EntryType) ((EntryProp) ip).getDynamicCollectionItemPropertyType(), rows, id);
                }
            }
        }
        obj.getDirtyProperties().clear();
        obj.getDataEntityState().setFromDatabase(true);
    }

    private static void writeRows(EntryType et, DynamicObjectCollection rows, long parentId) {
        List<Long> kept = new ArrayList<>();
        int seq = 1;
        for (DynamicObject row : rows == null ? new DynamicObjectCollection() : rows) {
            row.setStored("seq", seq++);
            row.getDirtyProperties().add("seq");
            write(row, et, parentId, false);
            kept.add(Values.toLong(row.getStored("id")));
        }
        if (rows != null) {
            rows.setModified(false);
        }
        List<Object> gone = Database.query("select " + et.getPrimaryKey().getAlias() + " from " + et.getAlias()
            + " where " + et.getParentColumn() + " = ?", new Object[] {parentId}, rs -> {
                List<Object> ids = new ArrayList<>();
                while (rs.next()) {
                    if (!kept.contains(rs.getLong(1))) {
                        ids.add(rs.getLong(1));
                    }
                }
                return ids;
            });
        deleteRows(et, et.getPrimaryKey().getAlias(), gone);
    }

    /** Deletes the records and their entry rows. */
    public static void delete(MainEntityType type, List<?> ids) {
        deleteRows(type, type.getPrimaryKey().getAlias(), ids);
    }

    private static void deleteRows(DynamicObjectType type, String keyColumn, List<?> keys) {
        if (keys.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>();
        for (Object k : keys) {
            params.add(Values.toLong(k));
        }
        String marks = String.join(", ", Collections.nCopies(params.size(), "?"));
        List<Object> ids = Database.query("select " + type.getPrimaryKey().getAlias() + " from " + type.getAlias()
            + " where " + keyColumn + " in (" + marks + ")", params.toArray(), rs -> {
                List<Object> found = new ArrayList<>();
                while (rs.next()) {
                    found.add(rs.getLong(1));
                }
                return found;
            });
        for (IDataEntityProperty ip : type.getProperties()) {
            if (ip instanceof EntryProp && !ids.isEmpty()) {
                EntryType et = (EntryType) ((EntryProp) ip).getDynamicCollectionItemPropertyType();
                deleteRows(et, et.getParentColumn(), ids);
            }
        }
        Database.update("delete from " + type.getAlias() + " where " + keyColumn + " in (" + marks + ")",
            params.toArray());
    }
}
