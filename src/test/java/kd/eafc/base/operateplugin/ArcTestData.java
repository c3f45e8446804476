package kd.eafc.base.operateplugin;

import java.util.Date;
import java.util.GregorianCalendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records the archive-record tests make, and what they read back. */
final class ArcTestData {
    private ArcTestData() {
    }

    /** A new record of the entity with the given key/value pairs, not stored. */
    static DynamicObject newObj(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        return obj;
    }

    /** A stored record. */
    static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = newObj(entity, kv);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** A base bill and its business record of that form, stored with one id and the same fields. */
    static long pair(String form, Object... kv) {
        Object id = save("eafc_base_bill", kv).getPkValue();
        DynamicObject biz = newObj(form, kv);
        biz.set("id", id);
        SaveServiceHelper.save(new DynamicObject[]{biz});
        return (Long) id;
    }

    static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    static boolean exists(String entity, Object id) {
        return QueryServiceHelper.exists(entity, id);
    }

    static int count(String entity, String field, Object value) {
        return QueryServiceHelper.query(entity, "id", new QFilter(field, "=", value).toArray()).size();
    }

    static Date day(int year, int month, int dayOfMonth) {
        return new GregorianCalendar(year, month - 1, dayOfMonth).getTime();
    }
}
