package kd.eafc.common.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.eafc.common.helper.SerialHelper;
import kd.eafc.common.service.ICustomArcMetaGen;
import kd.eafc.common.util.QueryUtil;
import kd.eafc.common.util.StringUtil;

/**
 * 档案元数据生成
 * <p>
 * File number: business number + "-" + six-digit serial ("PZ-000001"); file name: business
 * name + "-" + six-digit serial ("记账凭证-000001"); a bill without a business type uses its
 * serial entity instead. Serials count per serial entity (the business type's form, else the
 * bill's own entity) and prefix, so a base bill and its business record draw from one count.
 * One instance hands out increasing serials to the bills of a batch before they are kept.
 */
public class CustomArcMetaGenImpl implements ICustomArcMetaGen {

    private static final String TYPE_NUMBER = "1";
    private static final String TYPE_NAME = "2";

    /** 本实例已分配的最大流水号: entity/type/prefix -> serial */
    private final Map<String, Integer> givenMap = new HashMap<>();

    @Override
    public String generateFileNumber(DynamicObject bill) {
        return next(bill, TYPE_NUMBER, prefix(bill, "number"));
    }

    @Override
    public String generateFileName(DynamicObject bill) {
        return next(bill, TYPE_NAME, prefix(bill, "name"));
    }

    /**
     * 主文件标识: 单据(DY)为"单据名称_单据编号", 其余为"文件名称_文件编号"; %S upper-cases the first
     * part only ("ab" and "c1" give "AB_c1")
     */
    @Override
    public String generateFileSignName(DynamicObject bizRecord) {
        DynamicObject business = QueryUtil.getDynamicObjectOrId("eafc_business_type", bizRecord.get("eafc_business"));
        if (business != null && "DY".equals(business.getString("number"))) {
            return String.format("%S_%s", bizRecord.getString("eafc_billname"), bizRecord.getString("eafc_billno"));
        }
        return String.format("%S_%s", bizRecord.getString("eafc_file_sign"), bizRecord.getString("eafc_file_code"));
    }

    /**
     * 保存文件编号的流水号 (only a number of the generated form is kept)
     */
    public void saveFileNum(DynamicObject bill) {
        keep(bill, TYPE_NUMBER, prefix(bill, "number"), bill.getString("eafc_file_code"));
    }

    /**
     * 保存文件名称的流水号 (only a name of the generated form is kept)
     */
    public void saveFileName(DynamicObject bill) {
        keep(bill, TYPE_NAME, prefix(bill, "name"), bill.getString("eafc_file_sign"));
    }

    private String next(DynamicObject bill, String type, String prefix) {
        String entityId = serialEntity(bill);
        String key = entityId + "/" + type + "/" + prefix;
        int serialNo = Math.max(new SerialHelper(type).nextSerial(entityId, prefix), givenMap.getOrDefault(key, 0) + 1);
        givenMap.put(key, serialNo);
        return String.format("%s-%06d", prefix, serialNo);
    }

    private void keep(DynamicObject bill, String type, String prefix, String value) {
        String head = prefix + "-";
        if (value == null || !value.startsWith(head) || !value.substring(head.length()).matches("\\d+")) {
            return;
        }
        int serialNo = Integer.parseInt(value.substring(head.length()));
        new SerialHelper(type).saveSerial(serialEntity(bill), bill.getLong("id"), prefix, serialNo);
    }

    private String prefix(DynamicObject bill, String businessField) {
        DynamicObject business = QueryUtil.getDynamicObjectOrId("eafc_business_type", bill.get("eafc_business"));
        String prefix = business == null ? null : business.getString(businessField);
        return StringUtil.isBlank(prefix) ? serialEntity(bill) : prefix;
    }

    /**
     * 流水号所属实体: the business type's form, else the bill's own entity
     */
    private String serialEntity(DynamicObject bill) {
        DynamicObject business = QueryUtil.getDynamicObjectOrId("eafc_business_type", bill.get("eafc_business"));
        String formId = business == null ? null : business.getString("eafc_billid");
        return StringUtil.isBlank(formId) ? bill.getDynamicObjectType().getName() : formId;
    }
}
