/*
 * Filter families numbered from 1 to 3; unlike Bypass, this enum has no int-to-constant lookup.
 */
package zalronia.venom.entity;

/**
 * @desc:滤波类型
 */
public enum FilterType {
    //巴特沃斯
    BUTTER_WORTH(1),
    //林克威兹
    LINKWITZ_RILEY(2),
    //贝塞尔
    BESSEL(3);

    private int value;

    FilterType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
