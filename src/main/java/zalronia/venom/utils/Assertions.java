/*
 * Range and state checks that return their argument unchanged, so a value can be wrapped inline
 * where it is used. checkNotNull differs from the rest: it never throws and only reports a boolean
 * the caller must act on.
 */
package zalronia.venom.utils;

import android.os.Looper;

import java.io.File;

import zalronia.venom.Configs;
import zalronia.venom.entity.DSPConstants;

/**
 * Provides methods for asserting common conditions. The checks only throw when
 * {@link Configs#ASSERTIONS_ENABLED} is set.
 */
public final class Assertions {

    private Assertions() {
    }

    /**
     * @return check gain range -30.0 - 0.0
     */
    public static double checkGainValue(double gain) {
        // Bounds are inclusive and read from DSPConstants, so changing those constants changes
        // what passes here.
        if (Configs.ASSERTIONS_ENABLED && (gain < DSPConstants.CH_MIN_GAIN || gain > DSPConstants.CH_MAX_GAIN)) {
            throw new IllegalArgumentException("gain value must between -30.0 - 0.0, but now :" + gain);
        }
        return gain;
    }


    /**
     * @return check channel range 0 - 6
     */
    public static int checkChannel(int ch) {
        // Inclusive: 0 and 6 pass, 7 throws while assertions are on and is returned as-is
        // otherwise.
        if (Configs.ASSERTIONS_ENABLED && (ch < 0 || ch > 6)) {
            throw new IllegalArgumentException("channel num must between 0 - 6, but now :" + ch);
        }
        return ch;
    }


    /**
     * @return check volume index range 0 - 8
     */
    public static int checkVolumeIndex(int index) {
        if (Configs.ASSERTIONS_ENABLED && (index < 0 || index > 8)) {
            throw new IllegalArgumentException("volume index must between 0 - 8, now is " + index);
        }
        return index;
    }


    /**
     * @return check main volume range 0 - 40
     */
    public static byte checkMainVolume(byte value) {
        // The parameter is a signed byte, so a caller's 200 cast to byte arrives as -56 and fails
        // the lower bound.
        if (Configs.ASSERTIONS_ENABLED && (value < 0 || value > 40)) {
            throw new IllegalArgumentException("main volume must between 0 - 40, now :" + value);
        }
        return value;
    }


    /**
     * @return bass volume range 0 - 25
     */
    public static byte checkBassVolume(byte value) {
        if (Configs.ASSERTIONS_ENABLED && (value < 0 || value > 25)) {
            throw new IllegalArgumentException("base volume must between 0 - 25, now :" + value);
        }
        return value;
    }


    /**
     * @return scene range 0 - 9
     */
    public static byte checkScene(byte scene) {
        if (Configs.ASSERTIONS_ENABLED && (scene < 0 || scene > 9)) {
            throw new IllegalArgumentException("dsp scene must between 0 - 9, now :" + scene);
        }
        return scene;
    }


    /**
     * @return lpf channel range 0 - 5
     */
    public static int checkLpfChannel(int lpfCh) {
        if (Configs.ASSERTIONS_ENABLED && (lpfCh < 0 || lpfCh > 5)) {
            throw new IllegalArgumentException("lpf channel must between 0 - 5, now :" + lpfCh);
        }
        return lpfCh;
    }


    /**
     * @return frequency range from the first to the last of EQ_FREQS
     */
    public static double checkFrequency(double freq) {
        // The first and last entries of EQ_FREQS are the inclusive bounds; those lookups run only
        // with assertions enabled, since && short-circuits.
        if (Configs.ASSERTIONS_ENABLED && (freq < DSPConstants.EQ_FREQS[0] || freq > DSPConstants.EQ_FREQS[DSPConstants.EQ_FREQS.length - 1])) {
            throw new IllegalArgumentException("lpf frequency must between " + DSPConstants.EQ_FREQS[0] + " - " + DSPConstants.EQ_FREQS[DSPConstants.EQ_FREQS.length - 1] + ", now :" + freq);
        }
        return freq;
    }


    /**
     * @return lpf order range 0 - 8
     */
    public static int checkLpfOrder(int order) {
        if (Configs.ASSERTIONS_ENABLED && (order < 0 || order > 8)) {
            throw new IllegalArgumentException("lpf order must between 1 - 8, now :" + order);
        }
        return order;
    }


    /**
     * @return eq band range 1 - 31
     */
    public static int checkEqBand(int eqBand) {
        // Bands are counted from 1 here, unlike the channel and profile indexes, which start at 0.
        if (Configs.ASSERTIONS_ENABLED && (eqBand < 1 || eqBand > 31)) {
            throw new IllegalArgumentException("eq band must between 1 - 31, now :" + eqBand);
        }
        return eqBand;
    }


    /**
     * @return eq gain range -18 - 12
     */
    public static double checkEqGainValue(double eqGain) {
        if (Configs.ASSERTIONS_ENABLED && (eqGain < DSPConstants.EQ_GAIN_MIN || eqGain > DSPConstants.EQ_GAIN_MAX)) {
            throw new IllegalArgumentException("eq gain must between -18 - 12, now :" + eqGain);
        }
        return eqGain;
    }


    /**
     * @return profiles index range 0 - 5
     */
    public static int checkProfilesIndex(int index) {
        if (Configs.ASSERTIONS_ENABLED && (index < 0 || index > 5)) {
            throw new IllegalArgumentException("profiles index must between 0 - 5, now :" + index);
        }
        return index;
    }

    /**
     * check object is not null.
     */
    public static boolean checkNotNull(Object obj) {
        // Ignores ASSERTIONS_ENABLED entirely and never throws.
        return obj != null;
    }

    public static void checkUIThread() {
        // Compares the calling thread's Looper with the main one; a thread with no Looper gets
        // null and so fails too.
        if (Configs.ASSERTIONS_ENABLED && !(Looper.myLooper() == Looper.getMainLooper())) {
            throw new IllegalStateException("must call in UI-Thread");
        }
    }

    /**
     * check the file path is readable
     */
    public static String checkFilePath(String filePath) {
        // Builds a File only to ask if it can be read, so a missing file also fails; with
        // assertions off no file system access happens.
        if (Configs.ASSERTIONS_ENABLED && !(new File(filePath).canRead())) {
            throw new IllegalStateException("file :" + filePath + " no access permission.");
        }
        return filePath;
    }


}
