package kd.eafc.common.constant.base;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Description      : 基础影像(eafc_base_bill)单据常量类
 * <p>
 * Shaped like the classes AutopublicUtils generates, holding only what the module uses. Each
 * enum constant VAR_n stands for the stored combo value "n"; its name is the combo caption.
 */
public class EafcBaseBillConstant {

    /** 实体类型; its DB route key is the eafc route */
    public final static DynamicObjectType DT = EntityMetadataCache.getDataEntityType("eafc_base_bill");

    /**
     * 数据状态(eafc_data_stauts, spelled as the field). Vouchers and invoices share the values.
     */
    public enum DataStauts {
        //待归档
        VAR_4("待归档", "4"),

        //已归档
        VAR_5("已归档", "5"),

        //已作废
        VAR_9("已作废", "9"),

        //已移交
        VAR_12("已移交", "12");

        private String name;
        private String value;

        DataStauts(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        /** The constant of that value, or null when none has it. */
        public static DataStauts getEnumByValue(String value) {
            DataStauts[] tmpEnums = values();
            for (DataStauts tmpEnum : tmpEnums) {
                if (tmpEnum.getValue().equals(value)) {
                    return tmpEnum;
                }
            }
            return null;
        }
    }

    /**
     * 实体状态(eafc_entity_status)
     */
    public enum EntityStatus {
        //电子
        VAR_1("电子", "1"),

        //纸质
        VAR_2("纸质", "2");

        private String name;
        private String value;

        EntityStatus(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 装盒状态(eafc_file_status)
     */
    public enum FileStatus {
        //已装盒: in a volume with a box number, paper kept
        VAR_1("已装盒", "1"),

        //已组卷: in a volume with a box number, electronic only
        VAR_2("已组卷", "2"),

        //未组卷: no volume, or a volume without a box number
        VAR_3("未组卷", "3");

        private String name;
        private String value;

        FileStatus(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
