// Stands in for the platform: gives the cache of a region.
package kd.bos.cache;

public interface CommonCacheFactory {
    DistributeSessionlessCache getDistributeSessionlessCache(String region);
}
