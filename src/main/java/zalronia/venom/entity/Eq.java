/*
 * One EQ band made of a frequency, a gain and a Q factor, with range-checked setters for the
 * frequency and the Q.
 */
package zalronia.venom.entity;

/**
 * @desc:均衡器参数
 */
public class Eq {

    /**
     * The defaults are gain 1.0, Q 5.8 from EQ_SLIDER_QFACTOR, and frequency 12500.
     */
    public float eqGain = 1.0f;
    public float eqFactor = DSPConstants.EQ_SLIDER_QFACTOR;
    public float freq = 12500.0f;

    public Eq() {
    }

    /**
     * The constructor and setEqGain apply no range check; only setFreq and setEqFactor do.
     */
    public Eq(float freq, float gain, float factor) {
        this.freq = freq;
        this.eqGain = gain;
        this.eqFactor = factor;
    }

    public float getEqGain() {
        return eqGain;
    }

    public void setEqGain(float gain) {
        this.eqGain = gain;
    }

    public float getEqFactor() {
        return eqFactor;
    }

    /**
     * The bounds are inclusive: 9.0 is stored and true is returned, while 9.1 returns false and
     * leaves the old value in place.
     */
    public boolean setEqFactor(float factor) {
        if(factor < DSPConstants.EQ_QFACTO_MIN ||
                factor > DSPConstants.EQ_QFACTO_MAX) {
            return false;
        }else {
            this.eqFactor = factor;
            return true;
        }
    }

    public float getFreq() {
        return freq;
    }

    /**
     * The same rule applies over 20 to 20000, so 19.5 is refused.
     */
    public boolean setFreq(float freq) {

        if(freq < DSPConstants.EQ_FREQ_MIN ||
                freq > DSPConstants.EQ_FREQ_MAX) {
            return false;
        }else {
            this.freq = freq;
            return true;
        }
    }

    @Override
    public String toString() {
        return "Eq{" +
                "eqGain=" + eqGain +
                ", eqFactor=" + eqFactor +
                ", freq=" + freq +
                '}';
    }
}
