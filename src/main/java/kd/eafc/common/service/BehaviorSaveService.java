/*
 * Writes one behaviour log row (fpy_behavior_log) per given record, holding the record's entity
 * name, primary key, the behaviour text, the current user and a timestamp, and saves all of them
 * in a single call.
 */
package kd.eafc.common.service;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 行为日志(fpy_behavior_log)保存服务
 */
public class BehaviorSaveService {

    private BehaviorSaveService() {
    }

    /**
     * 每条数据记一条行为日志: entity, record id, behaviour, current user and time
     */
    public static void saveBehavior(DynamicObject[] dataEntities, String behavior) {
        DynamicObject[] logs = new DynamicObject[dataEntities.length];
        // Taken once for the whole batch, so every log written by one call carries the same time.
        Date now = new Date();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fpy_behavior_log");
            log.set("fpy_formid", dataEntities[i].getDynamicObjectType().getName());
            log.set("fpy_billid", dataEntities[i].getPkValue());
            log.set("fpy_behavior", behavior);
            log.set("fpy_userid", RequestContext.get().getCurrUserId());
            log.set("fpy_time", now);
            logs[i] = log;
        }
        SaveServiceHelper.save(logs);
    }
}
