// Stands in for the platform: loads complete records (every field and entry, whatever the field list) through the ORM.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MetadataLoader;
import kd.bos.standin.Orm;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, filters, null);
    }

    private static DynamicObject[] load(String entity, QFilter[] filters, String orderBy) {
        List<Object> ids = Orm.queryIds(entity, filters, orderBy, -1);
        return Orm.load(MetadataLoader.get(entity), ids);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Orm.load((MainEntityType) type, Arrays.asList(pks));
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = Orm.loadOne(entity, pk);
        if (obj == null) {
            throw new KDBizException("数据不存在: " + entity + " " + pk);
        }
        return obj;
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] found = load(entity, filters, null);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Always reads the database here, with no cache in between; the platform answers this from its
     * data cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    /**
     * Also reads the database on every call here, where the platform goes through its cache.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entity, String fields, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, filters, orderBy)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(MetadataLoader.get(entity));
    }
}
