// Stands in for the platform: creates the tables of every entity in the metadata on the embedded
// database, fills t_meta_objecttyperef with one row per base-data field, and creates the stand-in
// tables of grants and attachments.
package kd.bos.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;

final class Schema {
    private Schema() {
    }

    static void create() {
        Database.execute("create table t_meta_objecttyperef (FObjectTypeId varchar(100), FTableName varchar(100),"
            + " FFieldName varchar(100), FRefObjectTypeId varchar(100))");
        Database.execute("create table t_standin_perm_grant (fuserid BIGINT, fentity VARCHAR(200),"
            + " fpermitem VARCHAR(200), forgid BIGINT)");
        Database.execute("create table t_standin_attachment (fformid VARCHAR(200), fpkid BIGINT,"
            + " fpanel VARCHAR(200), fname VARCHAR(500), fuid VARCHAR(100))");
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        Map<String, String> keys = new LinkedHashMap<>();
        for (MainEntityType type : MetadataLoader.all().values()) {
            if (type.getAlias() != null) {
                collect(type, type, null, tables, keys);
            }
        }
        for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
            StringBuilder sql = new StringBuilder("create table ").append(t.getKey()).append(" (")
                .append(keys.get(t.getKey())).append(" BIGINT primary key");
            for (Map.Entry<String, String> c : t.getValue().entrySet()) {
                if (!c.getKey().equalsIgnoreCase(keys.get(t.getKey()))) {
                    sql.append(", ").append(c.getKey()).append(' ').append(c.getValue());
                }
            }
            Database.execute(sql.append(')').toString());
        }
    }

    private static void collect(MainEntityType main, DynamicObjectType type, EntryType entry,
        Map<String, Map<String, String>> tables, Map<String, String> keys) {
        Map<String, String> columns = tables.computeIfAbsent(type.getAlias(), t -> new LinkedHashMap<>());
        keys.putIfAbsent(type.getAlias(), type.getPrimaryKey().getAlias());
        if (entry != null) {
            columns.putIfAbsent(entry.getParentColumn().toLowerCase(), "BIGINT");
        }
        for (IDataEntityProperty ip : type.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p instanceof EntryProp) {
                EntryType et = (EntryType) ((EntryProp) p).getDynamicCollectionItemPropertyType();
                collect(main, et, et, tables, keys);
                continue;
            }
            columns.putIfAbsent(p.getAlias().toLowerCase(), p.getSqlType());
            if (p instanceof BasedataProp && !(p instanceof ItemClassProp)) {
                Database.update("insert into t_meta_objecttyperef values (?, ?, ?, ?)", main.getName(),
                    type.getAlias(), p.getAlias(), ((BasedataProp) p).getBaseEntityId());
            }
        }
    }
}
