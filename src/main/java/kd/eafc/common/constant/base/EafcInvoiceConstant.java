package kd.eafc.common.constant.base;

/**
 * Description      : 发票(eafc_invoice)单据常量类
 * <p>
 * Only what the module uses. VAR_n stands for the stored value "n", the same values as
 * {@link EafcBaseBillConstant.DataStauts}.
 */
public class EafcInvoiceConstant {

    /**
     * 数据状态(eafc_data_stauts)
     */
    public enum DataStauts {
        //已归档
        VAR_5("已归档", "5");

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
    }
}
