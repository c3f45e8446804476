package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.eafc.common.interfaces.IDataPagerExec;

/**
 * 分页执行帮助类
 * <p>
 * Splits the data into consecutive pages of pageSize elements (the last page may be shorter)
 * and hands them, in order and on the calling thread, to the callback. Empty or null data gives
 * no call at all. Example: 2500 ids with pageSize 1000 give the pages [0,1000), [1000,2000) and
 * [2000,2500).
 *
 * @param <T> 数据元素类型
 */
public class DataPagerExecHelper<T> {

    private final List<T> data;
    private final int pageSize;
    private final Map<String, Object> params;

    public DataPagerExecHelper(List<T> data, int pageSize, Map<String, Object> params) {
        if (pageSize <= 0) {
            throw new IllegalArgumentException("pageSize must be above 0: " + pageSize);
        }
        this.data = data;
        this.pageSize = pageSize;
        this.params = params;
    }

    /**
     * 按页执行
     * <p>
     * Each page is a copy, so the callback may keep or change it without touching the data.
     * An exception from the callback stops the paging and reaches the caller.
     */
    public void execProvidePager(IDataPagerExec<T> exec) {
        if (data == null || data.isEmpty()) {
            return;
        }
        int size = data.size();
        for (int start = 0; start < size; start += pageSize) {
            int end = Math.min(start + pageSize, size);
            exec.pageProvideList(new ArrayList<>(data.subList(start, end)), params, start, end);
        }
    }
}
