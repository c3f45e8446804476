// Stands in for the platform: direct deletes (no operation plug-ins), entry rows included.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MetadataLoader;
import kd.bos.standin.Orm;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = Orm.queryIds(entity, filters, null, -1);
        Orm.delete(MetadataLoader.get(entity), ids);
        return ids.size();
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        Orm.delete((MainEntityType) type, Arrays.asList(pks));
    }
}
