package kd.eafc.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.eafc.common.enumz.CacheDbEnum;

/**
 * 缓存工具类: text values in the distributed cache region of a {@link CacheDbEnum}, whose region
 * name is the constant's name in lower case (EAFC is the "eafc" cache the config plug-ins use).
 */
public class CacheHelper {

    private CacheHelper() {
    }

    /**
     * 获取缓存值, 不存在时返回null
     */
    public static String get(CacheDbEnum db, String key) {
        return cache(db).get(key);
    }

    /**
     * 放入缓存值, null removes the key
     */
    public static void put(CacheDbEnum db, String key, String value) {
        cache(db).put(key, value);
    }

    private static DistributeSessionlessCache cache(CacheDbEnum db) {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(db.name().toLowerCase());
    }
}
