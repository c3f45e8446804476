package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询工具类
 * <p>
 * Objects come from BusinessDataServiceHelper.load, so they are complete (references usable
 * through getDynamicObject) and can be changed and saved. Map keys are Long pks, so a lookup
 * with a long or Long hits.
 */
public class QueryUtil {

    private QueryUtil() {
    }

    /**
     * 获取基础资料对象: 已是对象时直接返回, 否则按id加载
     * <p>
     * A DynamicObject is returned as it is. An id (Long, long, other number or its text) is
     * loaded with all fields from the entity. Null, 0 and an id that is not found give null.
     */
    public static DynamicObject getDynamicObjectOrId(String entityId, Object valueOrId) {
        if (valueOrId instanceof DynamicObject) {
            return (DynamicObject) valueOrId;
        }
        long id = toLong(valueOrId);
        if (id == 0L) {
            return null;
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(entityId, EafcUtil.getAllFieldSql(entityId),
                new QFilter("id", "=", id).toArray());
        return load == null || load.length == 0 ? null : load[0];
    }

    /**
     * 将单据字段中的id补全为基础资料对象
     * <p>
     * When bill's fieldKey holds a bare id, the record is loaded from entityId and set back into
     * the field. A field that already holds an object, or is empty, is left alone; so is an id
     * of 0 or an id that is not found.
     */
    public static void fullDynamicObjectOrId(String entityId, DynamicObject bill, String fieldKey) {
        Object value = bill.get(fieldKey);
        if (value == null || value instanceof DynamicObject) {
            return;
        }
        DynamicObject obj = getDynamicObjectOrId(entityId, value);
        if (obj != null) {
            bill.set(fieldKey, obj);
        }
    }

    /**
     * 加载数据并按主键(Long)组装Map, 顺序同加载结果
     * <p>
     * The key is the pk even when fields lacks "id".
     */
    public static Map<Object, DynamicObject> loadToMap(QFilter[] filters, String entityId, String fields) {
        Map<Object, DynamicObject> ret = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityId, fields, filters)) {
            ret.put(toLong(obj.getPkValue()), obj);
        }
        return ret;
    }

    /**
     * 加载数据并按指定字段的值组装Map, 重复的键忽略(保留第一条)
     * <p>
     * keyField may be a dotted path such as "eafc_orgfield.id"; a reference value counts by its
     * pk. Keys are Long. Objects whose key value is empty are left out.
     */
    public static Map<Object, DynamicObject> loadToMapIgnore(QFilter[] filters, String entityId, String fields,
                                                             String keyField) {
        Map<Object, DynamicObject> ret = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityId, fields, filters)) {
            Object key = obj.get(keyField);
            if (key instanceof DynamicObject) {
                key = ((DynamicObject) key).getPkValue();
            }
            if (key != null && StringUtil.isNotBlank(key.toString())) {
                ret.putIfAbsent(toLong(key), obj);
            }
        }
        return ret;
    }

    /**
     * 按id加载数据并按主键(Long)组装Map
     * <p>
     * Ids that are null, 0 or not found are simply absent. No ids give an empty map without a
     * query.
     */
    public static Map<Long, DynamicObject> loadToMapById(Object[] ids, String entityId, String fields) {
        Map<Long, DynamicObject> ret = new LinkedHashMap<>();
        Set<Long> idSet = new LinkedHashSet<>();
        if (ids != null) {
            for (Object id : ids) {
                long longId = toLong(id);
                if (longId != 0L) {
                    idSet.add(longId);
                }
            }
        }
        if (idSet.isEmpty()) {
            return ret;
        }
        for (DynamicObject obj : load(entityId, fields, new QFilter("id", "in", idSet).toArray())) {
            ret.put(toLong(obj.getPkValue()), obj);
        }
        return ret;
    }

    /**
     * 查询符合条件的所有id (idField的值), 不限条数
     * <p>
     * Each value comes once, in query order, even when a filter on entry fields matches several
     * rows of one record. Empty values are left out.
     */
    public static List<Object> queryId(String entityId, String idField, QFilter[] filters) {
        Set<Object> ids = new LinkedHashSet<>();
        DynamicObjectCollection rows = QueryServiceHelper.query(entityId, idField, filters);
        for (DynamicObject row : rows) {
            Object id = row.get(idField);
            if (id != null) {
                ids.add(id);
            }
        }
        return new ArrayList<>(ids);
    }

    private static DynamicObject[] load(String entityId, String fields, QFilter[] filters) {
        DynamicObject[] load = BusinessDataServiceHelper.load(entityId, fields, filters);
        return load == null ? new DynamicObject[0] : load;
    }

    /**
     * A pk or id as long: numbers by value, text parsed (blank gives 0), null gives 0.
     */
    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.parseLong(text);
    }
}
