package kd.eafc.common.constant.base;

/**
 * Description      : 分类编辑(eafc_category_edit)单据常量类
 * <p>
 * Only what the module uses. VAR_n stands for the stored value "n".
 */
public class EafcCategoryEditConstant {

    /**
     * 整理级别(eafc_aggregation_level_g). VAR_1 is the level at which volumes are formed; the
     * other level, "2", forces paper manage mode "2".
     */
    public enum AggregationLevelG {
        //按卷
        VAR_1("按卷", "1");

        private String name;
        private String value;

        AggregationLevelG(String name, String value) {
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
