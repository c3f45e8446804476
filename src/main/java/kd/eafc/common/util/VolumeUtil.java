package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.exception.EafcVolumeException;
import kd.eafc.common.service.impl.VolumeServiceImpl;

/**
 * 案卷工具类
 */
public class VolumeUtil {

    private VolumeUtil() {
    }

    /**
     * 获取日期所在月的开始时间和结束时间
     * <p>
     * Returns {first day 00:00:00.000, last day 23:59:59.999} of the date's month, for use as
     * inclusive bounds (>= and <=). Example: 2024-02-10 gives 2024-02-01 00:00:00.000 and
     * 2024-02-29 23:59:59.999. The date must not be null.
     */
    public static Date[] getDateMonthStartAndEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date start = calendar.getTime();
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        Date end = calendar.getTime();
        return new Date[]{start, end};
    }

    /**
     * 更新案卷状态(卷内档案删除后)
     * <p>
     * An archived volume (数据状态 已归档) may not change: the first one found fails the whole call.
     * Otherwise each volume's count of files and its status are worked out again, as
     * {@link VolumeServiceImpl#updateVolumeInfo(Set)} does.
     */
    public static void updateVolumeStatus(List<Long> volumeIds) {
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "id,eafc_eafc_volume,eafc_data_stauts",
                new QFilter("id", "in", volumeIds).toArray());
        for (DynamicObject volume : volumes) {
            if (EafcBaseBillConstant.DataStauts.VAR_5.getValue().equals(volume.getString("eafc_data_stauts"))) {
                throw new EafcVolumeException(String.format("案卷%s已归档，不允许变更卷内档案", volume.getString("eafc_eafc_volume")));
            }
        }
        new VolumeServiceImpl().updateVolumeInfo(new HashSet<>(volumeIds));
    }

    /**
     * 同步基础影像与业务数据
     * <p>
     * The objects (base bills or business records) are updated, then the header fields they
     * hold are copied to the record on the other side with the same id: the form of
     * eafc_business.eafc_billid for a base bill, eafc_base_bill for a business record. A record
     * missing on the other side is not created.
     */
    public static void syncBaseBillData(DynamicObject[] billObjs) {
        if (billObjs == null || billObjs.length == 0) {
            return;
        }
        // 目标实体 -> 数据
        Map<String, List<DynamicObject>> targetMap = new LinkedHashMap<>();
        for (DynamicObject billObj : billObjs) {
            String formName = billObj.getDynamicObjectType().getName();
            String target = "eafc_base_bill".equals(formName) ? billObj.getString("eafc_business.eafc_billid") : "eafc_base_bill";
            if (StringUtil.isNotBlank(target) && !formName.equals(target)) {
                targetMap.computeIfAbsent(target, k -> new ArrayList<>()).add(billObj);
            }
        }
        SaveServiceHelper.update(billObjs);
        targetMap.forEach((target, sources) -> {
            List<Object> ids = sources.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            Set<Long> existIds = QueryServiceHelper.query(target, "id", new QFilter("id", "in", ids).toArray())
                    .stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
            Set<String> targetKeys = BusinessDataServiceHelper.newDynamicObject(target).getDynamicObjectType()
                    .getProperties().stream().filter(p -> !(p instanceof EntryProp)).map(IDataEntityProperty::getName)
                    .collect(Collectors.toSet());
            List<DynamicObject> updateList = new ArrayList<>();
            for (DynamicObject source : sources) {
                if (!existIds.contains(source.getLong("id"))) {
                    continue;
                }
                DynamicObject targetObj = BusinessDataServiceHelper.newDynamicObject(target);
                DynamicObjectType sourceType = source.getDynamicObjectType();
                for (IDataEntityProperty prop : sourceType.getProperties()) {
                    if (!(prop instanceof EntryProp) && targetKeys.contains(prop.getName())) {
                        targetObj.set(prop.getName(), source.get(prop.getName()));
                    }
                }
                updateList.add(targetObj);
            }
            if (!updateList.isEmpty()) {
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
        });
    }

    /**
     * 同步基础影像与业务数据, 同 {@link #syncBaseBillData(DynamicObject[])}
     */
    public static void syncBaseBillData(List<DynamicObject> billObjs) {
        syncBaseBillData(billObjs.toArray(new DynamicObject[0]));
    }
}
