package kd.eafc.base.common.enuz;

/**
 * 数据类型
 * <p>
 * getName() is the constant's own Java name, because AutopublicUtils pastes it into generated
 * source as "TypeEnum." + name; the aruse module's TypeEnum must have the same constants.
 */
public enum TypeEnum {
    /** 字符串 */
    String_Type,
    /** 布尔("Y/N") */
    Boolean_Type,
    /** 数值("X") */
    BigDecimal_Type,
    /** 日期("yyyy-mm", "yyyy-mm-dd") */
    Date_Type;

    public String getName() {
        return name();
    }
}
