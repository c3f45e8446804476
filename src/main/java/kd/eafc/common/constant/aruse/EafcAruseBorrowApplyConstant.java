package kd.eafc.common.constant.aruse;

/**
 * Description      : 借阅申请(eafc_aruse_borrow_apply)单据常量类
 * <p>
 * Only what the module uses. VAR_n stands for the stored value "n".
 */
public class EafcAruseBorrowApplyConstant {

    /**
     * 借阅方式(eafc_borrow_way)
     */
    public enum BorrowWay {
        //按件: entry eafc_entryentity, eafc_relation_fid1 = eafc_base_bill id
        VAR_1("按件", "1"),

        //按卷: entry eafc_eafc_entryentity, eafc_relation_fid2 = eafc_volume id
        VAR_2("按卷", "2"),

        //按分类: eafc_borrow_way_type names the business type, entries eafc_entry_<suffix>
        VAR_3("按分类", "3");

        private String name;
        private String value;

        BorrowWay(String name, String value) {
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
