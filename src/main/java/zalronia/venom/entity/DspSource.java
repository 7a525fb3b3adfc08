/*
 * Input source choices, each tied to an index from 0 to 3, with lookup in both directions.
 */
package zalronia.venom.entity;

/**
 * @Description: DSP 音源
 */
public enum DspSource {

    // 蓝牙
    BT(0),

    // 双声道
    CH_2(1),

    // 四声道
    CH_4(2),

    AUX(3);

    private int source;

    DspSource(int source) {
        this.source = source;
    }

    public int getSource() {
        return source;
    }

    /**
     * Unknown indexes fall back to BT rather than null; for example, 7 returns BT.
     */
    public static DspSource forIntentValue(int index) {
        switch (index) {
            case 0:
                return BT;
            case 1:
                return CH_2;
            case 2:
                return CH_4;
            case 3:
                return AUX;
        }
        return BT;
    }

}
