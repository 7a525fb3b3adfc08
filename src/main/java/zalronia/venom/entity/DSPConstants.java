/*
 * Shared numeric limits, steps and channel indexes for the DSP settings. Eq checks its Q factor
 * and frequency against the EQ ranges here, and Channel takes DELAY_MS_MIN as its starting delay.
 */
package zalronia.venom.entity;

public class DSPConstants {

    public static final float FLOAT_VALUE_THRESHOLD = 0.1f;

    public static final float GAIN_VALUE_THRESHOLD = 0.09f;

    public enum CHANNEL_NAME { FL, FR, RL, RR, SUB };
    public static final int VOLUME_MAIN = 0; // 主音量
    public static final int VOLUME_CH_1 = 1; // 左前声道增益
    public static final int VOLUME_CH_2 = 2; // 右前声道增益
    public static final int VOLUME_CH_3 = 3; // 左后声道增益
    public static final int VOLUME_CH_4 = 4; // 右后声道增益
    public static final int VOLUME_CH_5 = 5; // 低音左声道增益
    public static final int VOLUME_CH_6 = 6; // 低音右声道增益
    public static final int VOLUME_CH_7 = 7; // 中置声道增益
    public static final int VOLUME_CH_8 = 8;
    public static final int CHANNEL_MIN = 0;
    public static final int CHANNEL_MAX = 6; // 支持最大声道数 (eg: 5.1)
    public static final int CHANNEL_NUM = 6; // 支持最大声道数 (eg: 5.1)
    public static final int CHANNEL_INDEX_0 = 0;
    public static final int CHANNEL_INDEX_1 = 1;
    public static final int CHANNEL_INDEX_2 = 2;
    public static final int CHANNEL_INDEX_3 = 3;
    public static final int CHANNEL_INDEX_4 = 4;
    public static final int CHANNEL_INDEX_5 = 5;
    public static final float CH_MIN_GAIN = -30.0f;
    public static final float CH_MAX_GAIN = 0.0f;
    public static final float DELAY_MS_MIN = 0.0f;
    /**
     * The delay limits agree with the conversion factors below: 15 ms × MS2CM 34 = 510 =
     * DELAY_CM_MAX, and 15 × MS2Inch 13.3858 = 200.787 = DELAY_INCH_MAX. Also, 510 × CM2Inch
     * 0.3937 gives the same 200.787.
     */
    public static final float DELAY_MS_MAX = 15.0f;
    public static final float DELAY_CM_MAX = 510.0f;
    public static final float DELAY_INCH_MAX = 200.787f;
    public static final float MIN_DISTANCE = 0.0f;
    public static final float MS2Inch = 13.3858f;
    public static final float MS2CM = 34.0f;
    public static final float CM2Inch = 0.3937f;
    /**
     * Delay moves in 0.02 ms steps, so the range from 0 to 15 ms spans 750 steps.
     */
    public static final float DELAY_VALUE_STEP = 0.02f;

    public static final byte MAIN_VOLUME_MUTE_VALUE = 0x00;
    public static final byte BASS_VOLUME_MUTE_VALUE = 0x19;

    public static final int EQ_BAND_NUM = 7;
    public static final int EQ_BAND_PASSCONTROL = 28; //28-Pass control
    /**
     * Holds 31 preset frequencies from 20 to 20000, matching the EQ_FREQ_MIN to EQ_FREQ_MAX range.
     */
    public static final double EQ_FREQS[] = {20, 25, 31.5, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630,
            800, 1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500,
            16000, 20000};
    //EQ相关
    public static final float EQ_FREQ_MIN = 20;
    /**
     * Eq.setFreq rejects frequencies outside the range from EQ_FREQ_MIN to this value, with both
     * bounds included.
     */
    public static final float EQ_FREQ_MAX = 20000;
    public static final float EQ_HPLP_FREQ_MIN = 20;
    public static final float EQ_HPLP_FREQ_MAX = 20000;
    public static final float EQ_FREQ_VALUE_STEP = 1.0f;
    public static final float EQ_FREQ_VALUE_THRESHOLD = 0.01f;
    /**
     * EQ gain runs from -18 to 12 in steps of 0.1, and its threshold of 0.09 sits just below one
     * step; the Q factor constants follow the same pattern.
     */
    public static final float EQ_GAIN_MIN = -18;
    public static final float EQ_GAIN_MAX = 12;
    public static final float EQ_GAIN_VALUE_STEP = 0.1f;
    public static final float EQ_GAIN_VALUE_THRESHOLD = 0.09f;
    /**
     * Eq.setEqFactor rejects values outside 0.5 to 9.0, with both bounds included.
     */
    public static final float EQ_QFACTO_MIN = 0.5f;
    public static final float EQ_QFACTO_MAX = 9.0f;
    public static final float EQ_QFACTO_VALUE_STEP = 0.1f;
    public static final float EQ_QFACTO_VALUE_THRESHOLD = 0.09f;
    /**
     * This is also the default Q of a new Eq.
     */
    public static final float EQ_SLIDER_QFACTOR = 5.8f; // Slider show Q factor
    public static final float FILTER_FS_THRESHOLD = 33.0f;
    public static final float FILTER_SLOPE_MIN = 1.0f;
    public static final float FILTER_SLOPE_MAX = 8.0f;
    public static final float FILTER_SLOPE_THRESHOLD = 6.0f;

}
