// Stands in for the platform: the distributed cache of one region (a process-local map here).
package kd.bos.cache;

public interface DistributeSessionlessCache {
    /** The value of the key, or null when absent. */
    <T> T get(String key);

    void put(String key, Object value);

    void remove(String key);
}
