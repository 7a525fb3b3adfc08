/*
 * A two-state bypass flag with the integer values 0 and 1, plus a lookup from those integers.
 */
package zalronia.venom.entity;

/**
 * @desc:旁通状态
 */
public enum Bypass {
    BYPASS_DISABLE(0),
    BYPASS_ENABLE(1);


    private int value;

    Bypass(int value) {
        this.value = value;
    }


    public int getValue() {
        return value;
    }

    /**
     * Returns null for any value other than 0 or 1, so callers must check the result.
     */
    public static Bypass forIntentValue(int value) {
        switch (value) {
            case 0:
                return BYPASS_DISABLE;
            case 1:
                return BYPASS_ENABLE;
            default:
                return null;
        }
    }
}
