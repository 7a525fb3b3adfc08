/*
 * Holds the app-side state of a six-channel DSP: per-channel EQ bands, crossovers, gain, mute,
 * delay and phase, plus source, volumes, ten memory names and their occupancy flags.
 * buildFromDspCeoff decodes a DspCeoff into new Channel objects, and buildWriteStruct encodes the
 * channels back into the same array layout. buildFromDspNames and buildDspNames convert the memory
 * names in the same two directions. By default, channels 0/1, 2/3 and 4/5 share one Eq array and
 * one Crossover per pair, so editing one channel also changes its partner until decoding replaces
 * them.
 */
package zalronia.venom.entity;

import android.text.TextUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import zalronia.venom.dsp.DspCeoff;
import zalronia.venom.dsp.DspNames;
import zalronia.venom.utils.LogUtil;

public class Profile implements Cloneable, Serializable {

    private static final String TAG = "Profile";
    public static final int MAIN_VOLUME_MIN = 0;
    public static final int MAIN_VOLUME_MAX = 40;
    public static final int SUB_VOLUME_MIN = -12;
    public static final int SUB_VOLUME_MAX = 12;

    /* dsp control */
    private int channelNumber = 6;

    /**
     * Starts as six nulls; the constructor's call to initProfile fills it with the default
     * channels.
     */
    public Channel[] channels = new Channel[channelNumber];
    /**
     * Indexed [channel][band]; only buildFromDspCeoff writes it, copying each decoded band gain,
     * and update does not copy it.
     */
    public float[][] modifyGains = new float[channelNumber][7];

    public int currentPrIndex = 0;//当前存储器名称索引 5组，每个存储器下有两组存储器,也就是10个存储器数据
    public String openFileName = null;//当前打开的文件名称
    /**
     * Ten slots read in pairs by getProfileNames, so profile index 0..4 owns slots 2*index and
     * 2*index+1.
     */
    public String[] prNameArray = new String[10];//当前存储器名称数组
    public boolean isSyncPrName = false;//调到此位置时，已经同步存储器名称
    /**
     * Paired by profile index in the same way as prNameArray through getPresentOccupy.
     */
    public int[] presentOccupy = new int[10];//存储器卡占用状态数据

    public DspSource dspSource = DspSource.BT;//dsp源
    public int mainVolume;//主音量
    public int bassVolume;//低音音量
    public MuteStatus mainVolumeMute = MuteStatus.UN_MUTE;  //主音量静音状态
    public MuteStatus bassVolumeMute = MuteStatus.UN_MUTE;  //低音音量静音状态
    public Bypass eqBypass = Bypass.BYPASS_DISABLE;//均衡的旁路数据

    /**
     * 用于滤波器时，存放HP滤波器和LP滤波器的数据.
     */
    public double[] yAxisHP = new double[512];
    public double[] yAxisLP = new double[512];

    /**
     * 当前曲线的坐标数据.
     */
    public double[] xAxisCurrent = new double[512];
    public double[] yAxisCurrent = new double[512];

    /**
     * 均衡器分配（每两个声道共用一组均衡）.
     */
    private Eq[] eqs = new Eq[] {
            new Eq(50.0F, 0.0F, 5.8F),
            new Eq(125.0F, 0.0F, 5.8F),
            new Eq(315.0F, 0.0F, 5.8F),
            new Eq(750.0F, 0.0F, 5.8F),
            new Eq(2200.0F, 0.0F, 5.8F),
            new Eq(6000.0F, 0.0F, 5.8F),
            new Eq(16000.0F, 0.0F, 5.8F)
    };

    private Eq[] eqs1 = new Eq[] {
            new Eq(50.0F, 0.0F, 5.8F),
            new Eq(125.0F, 0.0F, 5.8F),
            new Eq(315.0F, 0.0F, 5.8F),
            new Eq(750.0F, 0.0F, 5.8F),
            new Eq(2200.0F, 0.0F, 5.8F),
            new Eq(6000.0F, 0.0F, 5.8F),
            new Eq(16000.0F, 0.0F, 5.8F)
    };

    private Eq[] eqs2 = new Eq[] {
            new Eq(50.0F, 0.0F, 5.8F),
            new Eq(125.0F, 0.0F, 5.8F),
            new Eq(315.0F, 0.0F, 5.8F),
            new Eq(750.0F, 0.0F, 5.8F),
            new Eq(2200.0F, 0.0F, 5.8F),
            new Eq(6000.0F, 0.0F, 5.8F),
            new Eq(16000.0F, 0.0F, 5.8F)
    };
    /**
     * 分频器分配（每两个声道共用一个分频器）.
     */
    private Crossover crossover0 = new Crossover(20.0F,
            0.0F,
            2.0F,
            1.0F,
            20.0F,
            0.0F,
            2.0F,
            1.0F
    );
    /**
     * Channel是对于各个Channel的配置.
     */
    private Channel channel0 = new Channel(eqs, crossover0, 0.0F, 0.0F, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
    /**
     * Gets the same eqs array and crossover0 instance as channel0, so the two channels share those
     * objects.
     */
    private Channel channel1 = new Channel(eqs, crossover0, 0.0F, 0.0F, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);

    private Crossover crossover2 = new Crossover(20.0F,
            0.0F,
            2.0F,
            1.0F,
            20.0F,
            0.0F,
            2.0F,
            1.0F
    );
    private Channel channel2 = new Channel(eqs1, crossover2, 0.0F, 0.0F, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
    private Channel channel3 = new Channel(eqs1, crossover2, 0.0F, 0.0F, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);

    /**
     * Differs from crossover0 and crossover2 only in its last constructor argument.
     */
    private Crossover crossover4 = new Crossover(20.0F,
            0.0F,
            2.0F,
            1.0F,
            20.0F,
            0.0F,
            2.0F,
            0.0F
    );
    private Channel channel4 = new Channel(eqs2, crossover4, 0.0F, 0.0F, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);
    private Channel channel5 = new Channel(eqs2, crossover4, 0.0F, 0.0F, MuteStatus.UN_MUTE, Phase.POSITIVE_PHASE);

    /**
     * 实例化一个Profile对象.
     */
    public Profile() {
        // Builds the channel array and default names before any decode or update can run.
        initProfile();
    }

    /**
     * 初始化Profile对象.
     */
    public void initProfile() {

        // Points the array back at the six default Channel fields, so a call after
        // buildFromDspCeoff drops the decoded channels.
        channels = new Channel[channelNumber];
        channels[0] = channel0;
        channels[1] = channel1;
        channels[2] = channel2;
        channels[3] = channel3;
        channels[4] = channel4;
        channels[5] = channel5;

        Arrays.fill(presentOccupy, 0);//卡占用状态数据
        isSyncPrName = false;//调到此位置时，已经同步存储器名称
        for (int i = 0; i < prNameArray.length; i++) {
            // Index 0 gets "MEM1" and index 9 gets "MEM10".
            prNameArray[i] = "MEM" + (i + 1);
        }
    }

    public boolean buildFromDspCeoff(DspCeoff dspCeoff) {
        LogUtil.d(TAG, "buildFromDspCeoff flag=" + dspCeoff.flag);
        // 'a' is the marker that buildWriteStruct writes; any other flag returns false before a
        // field of this profile changes.
        if (dspCeoff.flag != 'a') {
            return false;
        }
        float[][][] peq = dspCeoff.peq;    //!< PEQ系数
        float[][] cross_over = dspCeoff.cross_over;    //!< 交叉滤波器系数
        float[] gain = dspCeoff.gain;//!< 后6个参数依次对应6个通道的增益值
        int[] mute = dspCeoff.mute; //!< 后6个参数依次对应6个通道的静音状态
        float[] delay = dspCeoff.delay;//!< 6个通道的延时
        int[] phase = dspCeoff.phase;//!< 6个通道的相位

        //1.load eq
        channels = new Channel[6];
        // Every channel gets its own new Eq objects, so the default pairwise sharing ends; peq is
        // read as [channel][band][gain, factor, freq].
        for (int i = 0; i < 6; i++) {
            Eq eqArray[] = new Eq[7];
            for (int j = 0; j < 7; j++) {
                Eq eq = new Eq();
                eq.eqGain = peq[i][j][0];
                eq.eqFactor = peq[i][j][1];
                eq.freq = peq[i][j][2];
                modifyGains[i][j] = eq.eqGain;
                eqArray[j] = eq;
            }
            Channel channel = new Channel();
            channel.eqArray = eqArray;
            LogUtil.d(TAG, "eqArray:" + Arrays.toString(channel.eqArray));
            channels[i] = channel;
        }

        //2. load crossover
        for (int i = 0; i < 6; i++) {
            Crossover crossover = new Crossover();
            float[] crossoverData = cross_over[i];
            // Slots 2 and 3 are written by buildWriteStruct from getHPType and getLPType but are
            // not read here, so the new Crossover keeps its default types.
            crossover.setHPFs(crossoverData[0]);
            crossover.setLPFs(crossoverData[1]);
            crossover.setHPSlope(crossoverData[4]);
            crossover.setLPSlope(crossoverData[5]);
            crossover.setHpBypass(crossoverData[6]);
            crossover.setLpBypass(crossoverData[7]);
            LogUtil.d(TAG, "crossover:" + crossover);
            channels[i].crossover = crossover;
        }

        //3.load gain
        LogUtil.d(TAG, "gain :" + Arrays.toString(gain));
        for (int i = 0; i < 6; i++) {
            // The gain array is offset by two: entries 2..7 feed channels 0..5, and entries 0 and
            // 1 are ignored.
            channels[i].gain = gain[i + 2];
        }

        LogUtil.d(TAG, "mute :" + Arrays.toString(mute));
        for (int i = 0; i < 6; i++) {
            // A zero means muted and any other value means unmuted, which matches the 0/1 encoding
            // in buildWriteStruct.
            channels[i].mute = mute[i + 2] == 0 ? MuteStatus.MUTE : MuteStatus.UN_MUTE;
        }

        LogUtil.d(TAG, "delay :" + Arrays.toString(delay));
        for (int i = 0; i < 6; i++) {
            channels[i].delay = delay[i];
        }

        LogUtil.d(TAG, "phase :" + Arrays.toString(phase));
        for (int i = 0; i < 6; i++) {
            // Only 1 gives positive phase; any other value, including the -1 written by
            // buildWriteStruct, gives negative phase.
            channels[i].phase = phase[i] == 1 ? Phase.POSITIVE_PHASE : Phase.NEGATIVE_PHASE;
        }

        LogUtil.d(TAG, "peq bypass :" + (int) dspCeoff.peq_bypass);
        eqBypass = Bypass.forIntentValue(dspCeoff.peq_bypass);

        return true;
    }

    public void buildFromDspNames(DspNames dspNames) {
        char[][] name = dspNames.name;
        for (int i = 0; i < name.length; i++) {
            String nameString;
            byte[] nameBytes = new byte[name[i].length];
            int nameLength = 0;
            for (int j = 0; j < nameBytes.length; j++) {
                // Keeps only the low byte of each char and stops at the first zero, so
                // {'A','B',0,'C'} gives length 2 and the name "AB".
                nameBytes[j] = (byte) name[i][j];
                if (nameBytes[j] == 0) {
                    break;
                }
                nameLength++;
            }

            if (nameLength > 0) {
                byte[] nameLocalBytes = new byte[nameLength];
                System.arraycopy(nameBytes, 0, nameLocalBytes, 0, nameLocalBytes.length);
                try {
                    // Decodes the bytes as UTF-8; the catch falls back to the default name for
                    // this slot.
                    nameString = new String(nameLocalBytes, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    nameString = "MEM" + (i + 1);
                }
            } else {
                // A slot whose first byte is zero gets the default name, so slot 3 becomes "MEM4".
                nameString = "MEM" + (i + 1);
            }

            prNameArray[i] = nameString;
            LogUtil.d(TAG, "buildFromDspNames i=" + i + ",nameString=" + nameString);
        }
        // initProfile clears this flag again.
        isSyncPrName = true;
    }

    public DspNames buildDspNames() {
        DspNames dspNames = new DspNames();

        for (int i = 0; i < prNameArray.length; i++) {
            // Each slot is 11 chars and starts zero-filled, so a null or empty name stays all
            // zeros, which buildFromDspNames reads as empty.
            dspNames.name[i] = new char[11];
            if (!TextUtils.isEmpty(prNameArray[i])) {
                char chars[] = prNameArray[i].toCharArray();
                // 名称超过缓冲区长度时截断
                System.arraycopy(chars, 0, dspNames.name[i], 0, Math.min(chars.length, dspNames.name[i].length));
            }
        }
        return dspNames;
    }

    public String[] getProfileNames(int profileIndex) {
        String[] names = new String[2];
        // For example, profileIndex 2 returns slots 4 and 5; the index must be 0..4 for the
        // ten-slot array.
        names[0] = prNameArray[profileIndex * 2];
        names[1] = prNameArray[profileIndex * 2 + 1];
        return names;
    }

    public int[] getPresentOccupy(int profileIndex) {
        int[] occupy = new int[2];
        occupy[0] = presentOccupy[profileIndex * 2];
        occupy[1] = presentOccupy[profileIndex * 2 + 1];
        return occupy;
    }

    public DspCeoff buildWriteStruct() {
        DspCeoff dspCeoff = new DspCeoff();

        // Sets the marker that buildFromDspCeoff checks before it decodes.
        dspCeoff.flag = 'a';

        //1.eq
        float[][][] peq = new float[6][7][3];
        // The array is fixed at 6x7x3, while the loops run over channels.length and
        // eqArray.length.
        for (int i = 0; i < channels.length; i++) {
            Channel channel = channels[i];
            for (int j = 0; j < channel.eqArray.length; j++) {
                Eq eq = channel.eqArray[j];
                peq[i][j][0] = eq.eqGain;
                peq[i][j][1] = eq.eqFactor;
                peq[i][j][2] = eq.freq;
                LogUtil.d(TAG, "eq[" + i + "][" + j + "] = " + Arrays.toString(peq[i][j]));
            }
        }
        dspCeoff.peq = peq;

        //2.cross over
        float[][] cross_over = new float[6][8];
        for (int i = 0; i < channels.length; i++) {
            Channel channel = channels[i];
            Crossover crossover = channel.crossover;
            cross_over[i][0] = crossover.getHPFs();
            cross_over[i][1] = crossover.getLPFs();
            cross_over[i][2] = crossover.getHPType();
            cross_over[i][3] = crossover.getLPType();
            cross_over[i][4] = crossover.getHPSlope();
            cross_over[i][5] = crossover.getLPSlope();
            cross_over[i][6] = crossover.getHPBypass();
            cross_over[i][7] = crossover.getLPBypass();
        }
        dspCeoff.cross_over = cross_over;//!< 交叉滤波器系数

        // Entries 0 and 1 stay 0, and channel i goes to entry i+2, mirroring the read in
        // buildFromDspCeoff.
        float[] gain = new float[8];//!< 后6个参数依次对应6个通道的增益值
        for (int i = 0; i < channels.length; i++) {
            Channel channel = channels[i];
            gain[i + 2] = channel.gain;
        }
        dspCeoff.gain = gain;


        int[] mute = new int[8]; //!< 前两个参数为0，后6个参数依次对应6个通道的静音状态
        for (int i = 0; i < channels.length; i++) {
            Channel channel = channels[i];
            // A muted channel is written as 0 and any other status as 1.
            mute[i + 2] = (channel.mute == MuteStatus.MUTE ? 0 : 1);
        }
        dspCeoff.mute = mute;

        float[] delay = new float[6];//!< 6个通道的延时
        for (int i = 0; i < channels.length; i++) {
            Channel channel = channels[i];
            delay[i] = channel.delay;
        }
        dspCeoff.delay = delay;

        int[] phase = new int[6];//!< 6个通道的相位
        for (int i = 0; i < channels.length; i++) {
            Channel channel = channels[i];
            // Positive phase is written as 1 and any other phase as -1.
            phase[i] = (channel.phase == Phase.POSITIVE_PHASE ? 1 : -1);
        }
        dspCeoff.phase = phase;

        // Bypass value narrowed to the char field that buildFromDspCeoff passes to
        // Bypass.forIntentValue.
        dspCeoff.peq_bypass = (char) eqBypass.getValue();
        LogUtil.d(TAG, "peq bypass :" + eqBypass.getValue() + ", char peq :" + dspCeoff.peq_bypass);
        return dspCeoff;
    }

    public void setMainVolume(int mainVolume) {
        this.mainVolume = mainVolume;
    }

    /**
     * @param bassVolume 低音音量
     */
    public void setBassVolume(int bassVolume) {
        this.bassVolume = bassVolume;
    }

    /**
     * Copies source, volumes, mute states, channels and EQ bypass from other; names, occupancy,
     * modifyGains and openFileName are left unchanged.
     */
    public void update(Profile other) {
        dspSource = other.dspSource;
        mainVolume = other.mainVolume;
        bassVolume = other.bassVolume;
        mainVolumeMute = other.mainVolumeMute;
        bassVolumeMute = other.bassVolumeMute;
        for (int i = 0; i < this.channels.length; i++) {
            // Copies references rather than channel contents, so both profiles share the same
            // Channel objects after this call.
            this.channels[i] = other.channels[i];
            LogUtil.d(TAG, "channel eq update to:" + Arrays.toString(this.channels[i].eqArray));
            LogUtil.d(TAG, "channel crossover update to:" + this.channels[i].crossover);
        }
        eqBypass = other.eqBypass;
        // Clears all four curve buffers to zero after the channel data changes.
        Arrays.fill(yAxisHP, 0d);
        Arrays.fill(yAxisLP, 0d);
        Arrays.fill(yAxisCurrent, 0d);
        Arrays.fill(xAxisCurrent, 0d);
    }

}
