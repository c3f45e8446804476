package kd.eafc.common.enumz;

/**
 * 缓存库
 */
public enum CacheDbEnum {
    /** 档案缓存, the region of the "eafc" distributed cache */
    EAFC
}
