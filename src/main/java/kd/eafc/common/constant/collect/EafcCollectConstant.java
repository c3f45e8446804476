package kd.eafc.common.constant.collect;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 归集常量: 系统预置的业务监督编码(三级门类编号)
 */
public class EafcCollectConstant {

    /**
     * 系统预置的业务监督编码: 凭证、单据、发票、银行回单、总账、明细账、现金日记账、银行存款日记账、
     * 固定资产卡片、年报、半年报、季报、月报、税务资料、对账单、余额调节表
     */
    private static final List<String> SYS_BUSINESS_NUM = Collections.unmodifiableList(Arrays.asList(
            "PZ", "DY", "FP", "HD", "ZZ", "MXZ", "XJRJZ", "CKRJZ", "GDZCKP",
            "NB", "BNB", "JB", "YB", "SWZL", "DZD", "YETJB"));

    /** 业务监督编码 -> 保存流水号的业务实体 */
    private static final Map<String, String> ENTITY_MAP;

    static {
        Map<String, String> map = new HashMap<>();
        map.put("PZ", "eafc_voucher");
        map.put("DY", "eafc_bill");
        map.put("FP", "eafc_invoice");
        map.put("HD", "eafc_bank_receipt");
        ENTITY_MAP = Collections.unmodifiableMap(map);
    }

    private EafcCollectConstant() {
    }

    /**
     * 是否系统预置的业务监督编码; null and unknown numbers are custom (false)
     */
    public static boolean isSysBusinessNum(String busNum) {
        return busNum != null && SYS_BUSINESS_NUM.contains(busNum);
    }

    /**
     * 系统预置的业务监督编码 (read-only)
     */
    public static List<String> getSysBusinessNum() {
        return SYS_BUSINESS_NUM;
    }

    /**
     * 业务监督编码对应的业务实体 (read-only); numbers without their own entity are absent
     */
    public static Map<String, String> getEntityMap() {
        return ENTITY_MAP;
    }

    /**
     * 是否对账单或余额调节表 (their forms carry eafc_biz_date)
     */
    public static boolean checkOtherTypeDzdye(String busNum) {
        return "DZD".equals(busNum) || "YETJB".equals(busNum);
    }

    /**
     * 是否税务资料 (its form carries eafc_business_date)
     */
    public static boolean checkOtherTypeSwzl(String busNum) {
        return "SWZL".equals(busNum);
    }
}
