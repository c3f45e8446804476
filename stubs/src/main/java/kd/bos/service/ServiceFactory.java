// Stands in for the platform: the service factory; it serves the metadata service, built on the stand-in's metadata.
package kd.bos.service;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.service.metadata.MetadataService;
import kd.bos.standin.MetadataLoader;

public final class ServiceFactory {
    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> cls) {
        if (cls == MetadataService.class) {
            MetadataService service = ServiceFactory::loadClientFormMeta;
            return cls.cast(service);
        }
        // Only the metadata service is served here; asking for any other platform service throws.
        throw new KDException("no such service: " + cls.getName());
    }

    /**
     * The JSON carries only the entries' ids, columns with zh_CN headers, and nested entries, far
     * less than the platform's client form metadata.
     */
    private static String loadClientFormMeta(String formId) {
        JSONObject form = new JSONObject();
        form.put("id", formId);
        form.put("items", entries(MetadataLoader.get(formId)));
        return form.toJSONString();
    }

    /** One item per entry of the type: its id, its columns and its own entries. */
    private static JSONArray entries(DynamicObjectType type) {
        JSONArray items = new JSONArray();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType rowType = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                JSONArray columns = new JSONArray();
                for (IDataEntityProperty f : rowType.getProperties()) {
                    if (!(f instanceof EntryProp) && !"id".equals(f.getName()) && !"seq".equals(f.getName())) {
                        JSONObject header = new JSONObject();
                        header.put("zh_CN", f.getDisplayName() == null ? f.getName() : f.getDisplayName().getLocaleValue());
                        JSONObject column = new JSONObject();
                        column.put("dataIndex", f.getName());
                        column.put("header", header);
                        columns.add(column);
                    }
                }
                JSONObject item = new JSONObject();
                item.put("id", p.getName());
                item.put("columns", columns);
                item.put("items", entries(rowType));
                items.add(item);
            }
        }
        return items;
    }
}
