package kd.eafc.common.enums;

/**
 * 期间生成方式(fpy_generatetype)
 */
public enum FpyGenerateTypeEnum {
    /** 按自然月: periods step by calendar month; moving the begin date keeps the outline end */
    NATURE_MONTH("1"),
    /** 按月(平均天数): every period gets the same number of days */
    MONTH("2"),
    /** 按周: 52 periods */
    WEEK("3"),
    /** 自定义: dates and the period count are edited by hand */
    CUSTOMIZED("4");

    private String number;

    FpyGenerateTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
