/*
 * Builds the data for an EQ frequency-response plot of one channel of a Profile. countAxisXY
 * samples 512 frequency points at a 48 kHz rate through DspCommandManager. It fills the high-pass
 * and low-pass curves from the channel's Crossover, then adds every EQ band on top of them into
 * the profile's current curve. It writes into arrays the Profile already owns and returns that
 * same object.
 */
package zalronia.venom.manager;

import java.util.Arrays;

import zalronia.venom.dsp.DspCommandManager;
import zalronia.venom.entity.Crossover;
import zalronia.venom.entity.Eq;
import zalronia.venom.entity.Profile;
import zalronia.venom.utils.LogUtil;

public class EqualizerManager {

    private static final String TAG = EqualizerManager.class.getSimpleName();

    private DspCommandManager commandManager = null;

    public EqualizerManager() {
        commandManager = new DspCommandManager();
    }


    /**
     * 计算EQ频率图像坐标
     */
    public Profile countAxisXY(
            int ch,
            boolean eqBypass,
            int gain,
            Profile profile) {

        // All curves share these 512 points; the profile's x and y arrays are looped to their own
        // lengths, so none of them may be longer than mag_len.
        double sample_rate = 48000;
        int mag_len = 512;
        double magnitude[] = new double[mag_len];
        double HPmagnitude[] = new double[mag_len];
        double LPmagnitude[] = new double[mag_len];
        double mag_xpos[] = new double[mag_len];

        //get axis x coord
        commandManager.getFreqDots(sample_rate, mag_len, mag_xpos);
        Crossover crossover = profile.channels[ch].crossover;
        LogUtil.d(TAG, "crossover " + crossover.toString());

        //High Pass, If On
        if (crossover.getHPBypass() == 1) {
            Arrays.fill(profile.yAxisHP, 0f);
        } else {
            // First argument 2 selects the high-pass curve here and 1 the low-pass one below; the
            // stored type is passed plus one, so type 0 is sent as 1.
            commandManager.genFilter(
                    2,
                    sample_rate,
                    crossover.getHPFs(),
                    (int) crossover.getHPSlope(),
                    (int) crossover.getHPType() + 1,
                    mag_len,
                    mag_xpos,
                    HPmagnitude
            );
            for (int i = 0; i < profile.yAxisHP.length; i++) {
                profile.yAxisHP[i] = HPmagnitude[i];
            }
        }

        //Low Pass, If On
        if (crossover.getLPBypass() == 1) {
            Arrays.fill(profile.yAxisLP, 0f);
        } else {
            commandManager.genFilter(
                    1,
                    sample_rate,
                    crossover.getLPFs(),
                    (int) crossover.getLPSlope(),
                    (int) crossover.getLPType() + 1,
                    mag_len,
                    mag_xpos,
                    LPmagnitude
            );
            for (int i = 0; i < profile.yAxisLP.length; i++) {
                profile.yAxisLP[i] = LPmagnitude[i];
            }
        }

        // EQ, If On
        if (eqBypass) {
            Arrays.fill(profile.yAxisCurrent, 0.0f);
        } else {

            for (int band_idx = 0; band_idx < profile.channels[ch].eqArray.length; band_idx++) {

                Eq eq = profile.channels[ch].eqArray[band_idx];
                // magnitude is overwritten for every band, so it has to be added into yAxisCurrent
                // before the next band is computed.
                commandManager.getPeqDots(
                        sample_rate,
                        eq.freq,
                        eq.eqGain,
                        eq.eqFactor,
                        mag_xpos,
                        magnitude,
                        mag_len
                );

                //EQ + HP + LP
                for (int idx = 0; idx < profile.xAxisCurrent.length; idx++) {
                    // The first band seeds both axes, x from the sampled frequencies and y from LP
                    // plus HP, and each band, this one included, then adds its own response. With
                    // two bands each point ends as LP + HP + band0 + band1; an empty eqArray
                    // leaves yAxisCurrent untouched.
                    if (band_idx == 0) {
                        profile.xAxisCurrent[idx] = mag_xpos[idx];
                        profile.yAxisCurrent[idx] = profile.yAxisLP[idx] + profile.yAxisHP[idx];
                    }
                    profile.yAxisCurrent[idx] += magnitude[idx];
                }
            }
        }
        return profile;
    }


}
