package kd.eafc.common.interfaces;

import java.util.List;
import java.util.Map;

/**
 * 分页执行回调, 由 {@link kd.eafc.common.util.DataPagerExecHelper} 按页调用
 *
 * @param <T> 数据元素类型
 */
public interface IDataPagerExec<T> {

    /**
     * 处理一页数据
     *
     * @param pageList 当前页的数据, never empty
     * @param params   the map given to the helper, the same object for every page
     * @param start    index in the whole list of the page's first element (inclusive)
     * @param end      index in the whole list after the page's last element (exclusive)
     */
    void pageProvideList(List<T> pageList, Map<String, Object> params, int start, int end);
}
