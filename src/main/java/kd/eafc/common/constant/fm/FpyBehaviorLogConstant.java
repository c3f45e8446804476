package kd.eafc.common.constant.fm;

/**
 * Description      : 行为日志单据常量类
 * <p>
 * Only what the module uses. VAR_n stands for the stored value "n".
 */
public class FpyBehaviorLogConstant {

    /**
     * 行为
     */
    public enum Behavior {
        //保存
        VAR_1("保存", "1");

        private String name;
        private String value;

        Behavior(String name, String value) {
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
