package kd.eafc.common.helper;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 全局参数(eafc_global_params)
 * <p>
 * A value is kept in the "eafc" distributed cache under "CONGIF:CACHE:" + key, the entry that
 * the config form and list read and evict when a value changes or is deleted.
 */
public class ConfigHelper {

    private static final String CONGIF_CACHE = "CONGIF:CACHE:";
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("eafc");

    private ConfigHelper() {
    }

    /**
     * 获取参数值(eafc_configvalue): from the cache, else from the stored entry, which is then
     * cached. A key with no entry gives null.
     */
    public static String getValue(String key) {
        String value = CACHE.get(CONGIF_CACHE + key);
        if (value == null) {
            DynamicObject param = QueryServiceHelper.queryOne("eafc_global_params", "eafc_configvalue",
                    new QFilter("eafc_configkey", "=", key).toArray());
            if (param != null) {
                value = param.getString("eafc_configvalue");
                CACHE.put(CONGIF_CACHE + key, value);
            }
        }
        return value;
    }
}
