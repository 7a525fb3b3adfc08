/*
 * Mutable settings for one audio channel (EQ bands, gain, mute, delay, phase and crossover), all
 * held in public fields that callers set directly.
 */
package zalronia.venom.entity;

import java.util.Arrays;

/**
 * @desc:声道类
 */
public class Channel {
    /**
     * Null until assigned, because the no-argument constructor creates no EQ bands.
     */
    public Eq[] eqArray = null;
    public float gain = 0.0f;
    public MuteStatus mute = MuteStatus.UN_MUTE;
    public float delay = DSPConstants.DELAY_MS_MIN;
    public Phase phase = Phase.POSITIVE_PHASE;
    public Crossover crossover = new Crossover();
    public Channel() {
    }

    /**
     * Stores the passed array and crossover as references, so later changes to them show through
     * this channel.
     */
    public Channel(Eq[] eqArray, Crossover crossover, float gain, float delay, MuteStatus mute, Phase phase) {
        this.eqArray = eqArray;
        this.crossover = crossover;
        this.gain = gain;
        this.delay = delay;
        this.mute = mute;
        this.phase = phase;
    }

    @Override
    public String toString() {
        return "Channel{" +
                "eqArray=" + Arrays.toString(eqArray) +
                ", gain=" + gain +
                ", mute=" + mute +
                ", delay=" + delay +
                ", phase=" + phase +
                ", crossover=" + crossover +
                '}';
    }
}
