// Stands in for the platform: the cache factory; each region is a process-local map.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheFactory {
    private static final Map<String, DistributeSessionlessCache> REGIONS = new ConcurrentHashMap<>();
    private static final CommonCacheFactory FACTORY = region -> REGIONS.computeIfAbsent(region, r -> new MapCache());

    private CacheFactory() {
    }

    public static CommonCacheFactory getCommonCacheFactory() {
        return FACTORY;
    }

    /** Empties every region, for a fresh start. */
    public static void clear() {
        REGIONS.values().forEach(cache -> ((MapCache) cache).values.clear());
    }

    private static final class MapCache implements DistributeSessionlessCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            return (T) values.get(key);
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
