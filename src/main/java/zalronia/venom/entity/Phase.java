package zalronia.venom.entity;

/**
 * @desc:正相/反相
 */
public enum Phase {
    //正相 (0 degrees)
    POSITIVE_PHASE(1),
    //反相 (180 degrees)
    NEGATIVE_PHASE(-1);

    /**
     * The same numbers that a DspCeoff's phase array holds: 1 for positive, -1 for negative. The
     * gain command carries this value.
     */
    private int value;

    Phase(int value) {
        this.value = value;
    }

    /**
     * Always 1 or -1, the same numbers as the DspCeoff phase array, so a stored value maps back to
     * exactly one constant.
     */
    public int getValue() {
        return value;
    }
}
