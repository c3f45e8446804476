package kd.eafc.common.service;

import java.util.Set;

/**
 * 案卷服务
 */
public interface IVolumeService {

    /**
     * 更新案卷信息(卷内件数、案卷状态); id 0 is no volume and is skipped
     */
    void updateVolumeInfo(Set<Long> volumeIds);
}
