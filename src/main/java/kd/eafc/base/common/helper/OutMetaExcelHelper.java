/*
 * Loads a form's client metadata through the platform MetadataService, parses the JSON into nested
 * maps, and searches it depth-first for the entry node whose "id" equals the given entry ID and
 * which has a "columns" key. The second overload runs that search on metadata already loaded. No
 * match, null metadata or a missing "items" list yields a new empty map, not null.
 */
package kd.eafc.base.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;

public class OutMetaExcelHelper {

    public static Map<String,Object> getEntryRuntimeMeta (String formId,String entryId) {
        MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
        String metadataString = metadataService.loadClientFormMeta(formId);
        Map<String, Object> meta = SerializationUtils.fromJsonString(metadataString, Map.class);
        return getEntryRuntimeMeta(entryId, meta);
    }

    public static Map<String,Object> getEntryRuntimeMeta(String entryId,Map<String,Object> meta) {
        Map<String,Object> rtnMap;
        if (meta != null && meta.containsKey("items") && meta.get("items") instanceof List ) {
            List<Map<String,Object>> items = (List<Map<String,Object>>)meta.get("items");
            if (items == null || items.isEmpty()) {
                return new HashMap(0);
            }
            for (Map<String,Object> item:items) {
                //分录的运行时ID，获取内容参数与viewid相同；分录需要的参数是entryid，可以获取分录参数（或者视图参数，目测一样的）
                // 获取的字段列表是分录现实字段列表（dynamicForm的view参数，参数名称为items)
                if (item.containsKey("id") && item.containsKey("columns")  && Objects.equals(entryId,item.get("id"))) {
                   // An item with the right ID but no "columns" key is not returned here; the
                   // search descends into it instead.
                   return item;
                }
                rtnMap = getEntryRuntimeMeta(entryId,item);
                // 未找到时递归返回空Map，继续查找下一项
                if (rtnMap != null && !rtnMap.isEmpty()) {
                    return rtnMap;
                }
            }
        }
        return new HashMap(0);
    }
}
