package kd.eafc.common.enums;

/**
 * 调整期策略(fpy_adjusttype)
 */
public enum FpyAdjustTypeEnum {
    /** 无调整期: fpy_times offers only "0" */
    NULL("1"),
    /** 按年调整: the adjust periods are the last rows of the year, fpy_times 1-3 */
    YEAR("2"),
    /** 按季调整: fpy_times "1" means 2 quarters and "2" means 4; the adjust count is doubled */
    QUARTER("3");

    private String number;

    FpyAdjustTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
