package kd.eafc.common.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcRecordSaveConstant;
import kd.eafc.common.util.VolumeUtil;

/**
 * 反归档服务
 * <p>
 * Of the given records, the archived ones (已归档) go back to 待归档, are synced to the record
 * on the other side (base bill or business record), and lose their rows in the register
 * (eafc_record_save) of the service's dimension. Records that are not archived are left alone.
 */
public class DoReverseArchiveService {

    private final EafcRecordSaveConstant.Dimension dimension;

    public DoReverseArchiveService(EafcRecordSaveConstant.Dimension dimension) {
        this.dimension = dimension;
    }

    public void doReverse(DynamicObject[] dataEntities) {
        List<DynamicObject> archivedList = Arrays.stream(dataEntities)
                .filter(item -> EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(item.getString("eafc_data_stauts")))
                .collect(Collectors.toList());
        if (archivedList.isEmpty()) {
            return;
        }
        List<Long> ids = archivedList.stream().map(item -> item.getLong("id")).collect(Collectors.toList());
        DeleteServiceHelper.delete("eafc_record_save", new QFilter("eafc_dimension", "=", dimension.getValue())
                .and("eafc_relation_id", "in", ids).toArray());
        archivedList.forEach(item -> item.set("eafc_data_stauts", EafcBaseBillConstant.DataStauts.VAR_4.getValue()));
        VolumeUtil.syncBaseBillData(archivedList);
    }
}
