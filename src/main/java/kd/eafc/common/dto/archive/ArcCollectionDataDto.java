/*
 * Holds the archive records whose voucher-relation flag must be synced again; callers add to the
 * list that the getter returns.
 */
package kd.eafc.common.dto.archive;

import java.util.ArrayList;
import java.util.List;

/**
 * 关联档案数据集合
 */
public class ArcCollectionDataDto {

    /** 需重新同步是否关联凭证的数据 */
    private final List<ArcBaseDto> flagBaseDtoList = new ArrayList<>();

    public List<ArcBaseDto> getFlagBaseDtoList() {
        return flagBaseDtoList;
    }
}
