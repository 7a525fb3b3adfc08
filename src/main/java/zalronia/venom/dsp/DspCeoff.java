/*
 * Carries one DSP profile: PEQ and crossover tables, per-channel gain, mute, delay and phase
 * arrays, plus source and bypass chars. Objects of this type come back from the native parse and
 * file-read calls and go into the native byte conversion and save calls. The arrays start null, so
 * their sizes are set by whatever fills them, and toString uses deepToString for the nested ones.
 */
package zalronia.venom.dsp;

import java.util.Arrays;

public class DspCeoff {
    public char flag;
    public float [][][]peq = null;
    public float [][]cross_over = null;
    public float []gain = null;
    public int[] mute = null;
    public float []delay = null;
    public int []phase = null;
    public char source;
    public char peq_bypass;

    @Override
    public String toString() {
        return "DspCeoff{" +
                "flag=" + flag +
                ", peq=" + Arrays.deepToString(peq) +
                ", cross_over=" + Arrays.deepToString(cross_over) +
                ", gain=" + Arrays.toString(gain) +
                ", mute=" + Arrays.toString(mute) +
                ", delay=" + Arrays.toString(delay) +
                ", phase=" + Arrays.toString(phase) +
                ", source=" + source +
                ", peq_bypass=" + peq_bypass +
                '}';
    }


}
