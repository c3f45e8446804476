package kd.eafc.common.constant.collect;

/**
 * Description      : 登记簿(eafc_record_save)单据常量类
 * <p>
 * Only what the module uses. VAR_n stands for the stored value "n".
 */
public class EafcRecordSaveConstant {

    /**
     * 登记维度; base bills are reverse-archived by VAR_2
     */
    public enum Dimension {
        //按件
        VAR_2("按件", "2");

        private String name;
        private String value;

        Dimension(String name, String value) {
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
