package kd.eafc.common.constant.base;

/**
 * Description      : 凭证(eafc_voucher)单据常量类
 * <p>
 * Only what the module uses. VAR_n stands for the stored value "n", the same values as
 * {@link EafcBaseBillConstant.DataStauts}.
 */
public class EafcVoucherConstant {

    /**
     * 数据状态(eafc_data_stauts)
     */
    public enum DataStauts {
        //已作废
        VAR_9("已作废", "9");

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
