package kd.eafc.common.constant.syset;

/**
 * Description      : 档案组织(eafc_arc_org)单据常量类
 * <p>
 * Only what the module uses. VAR_n stands for the stored value "n".
 */
public class EafcArcOrgConstant {

    /**
     * 组织类型(eafc_type, column fk_eafc_type)
     */
    public enum Type {
        //机构: its general org comes from the structure path
        VAR_1("机构", "1"),

        //全宗: its own general org, general number = archive number
        VAR_2("全宗", "2");

        private String name;
        private String value;

        Type(String name, String value) {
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
