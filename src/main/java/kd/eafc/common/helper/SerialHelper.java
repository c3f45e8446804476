/*
 * Stores and reads per-bill serial numbers in eafc_serial, scoped by entity and, when the helper
 * has a type, by that serial type. nextSerial reads the highest stored number for an entity and
 * prefix and adds one; saveSerial replaces a bill's row in that scope; delSerial removes the rows
 * of the given bills. Every query and delete builds its filter through typeFilter, so a helper
 * built with null spans both types. nextSerial reserves nothing: a number only counts once
 * saveSerial has stored it.
 */
package kd.eafc.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 流水号帮助类: 流水号(eafc_serial)按业务实体、流水类型和前缀计数, 每条单据每种类型保留一条
 * <p>
 * The serial type is "1" for the file number and "2" for the file name; a helper made with
 * null works on both types.
 */
public class SerialHelper {

    private final String serialType;

    public SerialHelper(String serialType) {
        this.serialType = serialType;
    }

    /**
     * 下一个流水号: the highest serial kept under the entity and prefix, plus one
     */
    public int nextSerial(String entityId, String prefix) {
        QFilter filter = typeFilter(entityId).and("eafc_prefix", "=", prefix);
        DynamicObjectCollection rows = QueryServiceHelper.query("eafc_serial", "eafc_serial_no",
                filter.toArray(), "eafc_serial_no desc", 1);
        // An empty result starts the count at 1; a highest stored serial of 41 gives 42.
        return rows.isEmpty() ? 1 : rows.get(0).getInt("eafc_serial_no") + 1;
    }

    /**
     * 保存单据的流水号, 替换该单据原有的同类流水号
     */
    public void saveSerial(String entityId, long billId, String prefix, int serialNo) {
        // Deleting the bill's rows in this scope before saving keeps a single serial row per bill
        // and type.
        DeleteServiceHelper.delete("eafc_serial", typeFilter(entityId).and("eafc_billid", "=", billId).toArray());
        DynamicObject serial = BusinessDataServiceHelper.newDynamicObject("eafc_serial");
        serial.set("eafc_entity", entityId);
        serial.set("eafc_billid", billId);
        serial.set("eafc_serial_type", serialType);
        serial.set("eafc_prefix", prefix);
        serial.set("eafc_serial_no", serialNo);
        SaveServiceHelper.save(new DynamicObject[]{serial});
    }

    /**
     * 删除单据的流水号
     */
    public void delSerial(String entityId, List<Long> ids) {
        DeleteServiceHelper.delete("eafc_serial", typeFilter(entityId).and("eafc_billid", "in", ids).toArray());
    }

    /**
     * The entity condition is always applied; the serial type is added only when the helper was
     * given one.
     */
    private QFilter typeFilter(String entityId) {
        QFilter filter = new QFilter("eafc_entity", "=", entityId);
        if (serialType != null) {
            filter.and("eafc_serial_type", "=", serialType);
        }
        return filter;
    }
}
