/*
 * Recomputes each volume's file count and status from the base bills that point to it. Null and 0
 * ids are dropped, base bills are counted per eafc_volume_relationid in one query, then the
 * volumes are loaded and their count and status are written back in one update.
 */
package kd.eafc.common.service.impl;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.service.IVolumeService;

/**
 * 案卷服务
 */
public class VolumeServiceImpl implements IVolumeService {

    /** 案卷状态: 已组卷 (files in it) */
    private static final String STATUS_FORMED = "1";

    /** 案卷状态: 空卷 (no file left) */
    private static final String STATUS_EMPTY = "2";

    /**
     * 卷内件数 is the number of base bills linked to the volume (eafc_volume_relationid); a
     * volume with none is empty, any other is formed
     */
    @Override
    public void updateVolumeInfo(Set<Long> volumeIds) {
        // A set holding only null or 0 ends here, before any query.
        Set<Long> ids = volumeIds.stream().filter(id -> id != null && id != 0L).collect(Collectors.toSet());
        if (ids.isEmpty()) {
            return;
        }
        // A volume with no linked base bill gets no key in this map.
        Map<Long, Long> countMap = QueryServiceHelper.query("eafc_base_bill", "id,eafc_volume_relationid",
                        new QFilter("eafc_volume_relationid", "in", ids).toArray()).stream()
                .collect(Collectors.groupingBy(row -> row.getLong("eafc_volume_relationid"), Collectors.counting()));
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "id,eafc_file_count,eafc_volume_status",
                new QFilter("id", "in", ids).toArray());
        for (DynamicObject volume : volumes) {
            // A volume missing from the map counts as 0 and becomes empty ("2"); three linked base
            // bills give a count of 3 and status formed ("1").
            long count = countMap.getOrDefault(volume.getLong("id"), 0L);
            volume.set("eafc_file_count", count);
            volume.set("eafc_volume_status", count > 0 ? STATUS_FORMED : STATUS_EMPTY);
        }
        SaveServiceHelper.update(volumes);
    }
}
