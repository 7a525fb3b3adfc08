/*
 * Builds the byte commands sent to the DSP and decodes its replies, mostly by checking arguments
 * and handing them to the shared DSPJni singleton. Many builders assemble a short payload whose
 * first byte is 0x02, 0x03, 0x04 or 0x05 and wrap it with DSPGenWriteDataCmd, returning only the
 * frame bytes. The others call a dedicated native builder. Range checks through Assertions run
 * before each native call, and the native side receives the values those checks return rather than
 * the raw arguments. File, struct and reply conversions are thin pass-throughs, and the class
 * holds no state beyond the native instance and a log tag.
 */
package zalronia.venom.dsp;

import android.text.TextUtils;

import java.util.List;

import zalronia.venom.entity.Bypass;
import zalronia.venom.entity.DspSource;
import zalronia.venom.entity.FilterType;
import zalronia.venom.entity.MuteStatus;
import zalronia.venom.entity.Phase;
import zalronia.venom.utils.Assertions;
import zalronia.venom.utils.ByteUtils;
import zalronia.venom.utils.LogUtil;

public class DspCommandManager {

    private DSPJni dspJni = DSPJni.getInstance();
    private String TAG = DspCommandManager.class.getSimpleName();

    public byte[] getPasswordCmd(){
        byte []abyData ={0x03, 0x51};
        CmdFrame cmdFrame = dspJni.DSPGenWriteDataCmd(abyData, (byte) abyData.length);
        return cmdFrame.abyData;
    }

    public byte[] cleanUpPassword(){
        // Uses the same 11-byte layout as setPassword, with every byte after the 0x03 0x50 header
        // set to zero.
        byte[] data = new byte[11];
        data[0] = 0x03;
        data[1] = 0x50;

        for (int index = 2;index < data.length; index++){
            data[index] = 0;
        }
        CmdFrame cmdFrame = dspJni.DSPGenWriteDataCmd(data, (byte) data.length);
        return cmdFrame.abyData;
    }

    /**
     * Returns null unless the password is exactly six digits and the phone string is non-empty and
     * all digits; TextUtils.isDigitsOnly accepts an empty string, which is why the phone length is
     * checked separately. The phone string must also fit in 12 characters.
     */
    public byte[] setPassword(String passwordStr,String phoneStr){
        if (TextUtils.isDigitsOnly(passwordStr) && TextUtils.isDigitsOnly(phoneStr)
                && passwordStr.length() == 6 && phoneStr.length() != 0){
            // Layout: bytes 0-1 are the 0x03 0x50 header, bytes 2-4 hold the six password
            // characters two per byte, and bytes 5-10 hold the twelve padded phone characters two
            // per byte, each pair combined by ByteUtils.getByteFromHighAndLow.
            byte[] data = new byte[11];
            data[0] = 0x03;
            data[1] = 0x50;
            char[] passwordChars = passwordStr.toCharArray();
            // For password "123456", the pairs ('1','2'), ('3','4') and ('5','6') go into data[2],
            // data[3] and data[4].
            for (int index = 0; index < 3; index++){
                data[index + 2] = ByteUtils.getByteFromHighAndLow(passwordChars[index * 2], passwordChars[index * 2 + 1]);
            }
            char[] phoneChars =phoneStr.toCharArray();
            char []paddedPhone = new char[12];
            // Right-align the phone number in 12 characters, padding the front
            int pos = 12 - phoneChars.length;
            for (int index = 0; index < 12 - phoneChars.length; index++){
                paddedPhone[index] = '\n';
            }
            for (int index = 0; index < phoneChars.length; index++){
                paddedPhone[index + pos] = phoneChars[index];
            }

            // The six pairs land in data[5] through data[10], which fills the whole 11-byte
            // buffer.
            for (int j = 0; j < 6; j++){
                data[j + 5] = ByteUtils.getByteFromHighAndLow(paddedPhone[j * 2],paddedPhone[j * 2 + 1]);
            }
            CmdFrame cmdFrame = dspJni.DSPGenWriteDataCmd(data, (byte) data.length);
            return cmdFrame.abyData;
        }
        return null;
    }

    /**
     * Builds an 8-byte payload starting 0x02 0x01, with the shifted volume in byte 4 and volume +
     * 1 in byte 7. Volume 8 is shifted by 6 instead of 5, so 8 << 6 = 512 and the byte cast keeps
     * 0. Volume 3 gives 3 << 5 = 96 (0x60) and a last byte of 4.
     */
    public byte[] getStep1Command(byte volume) {
        byte[] data = new byte[8];
        data[0] = 0x02;
        data[1] = 0x01;
        data[2] = 0x00;
        data[3] = 0x06;
        if(volume == 8) {
            data[4] = (byte)(volume << 6);
        } else {
            data[4] = (byte)(volume << 5);
        }
        data[5] = 0x00;
        data[6] = 0x55;
        data[7] = (byte)(volume + 1);

        CmdFrame cmdFrame = dspJni.DSPGenWriteDataCmd(data, (byte) data.length);
        return cmdFrame.abyData;
    }

    public byte[] getStep2Command(int volume) {
        byte[] data = {};

        CmdFrame cmdFrame = dspJni.DSPGenWriteDataCmd(data, (byte) data.length);
        return cmdFrame.abyData;
    }

    /**
     * Byte 3 is 0x05 for volume 8 or more and 0x04 below it, while byte 4 is volume << 5 in both
     * branches. Volume 2 gives 0x04, 0x40 and a last byte of 3. Volume 8 gives 256, which the byte
     * cast stores as 0.
     */
    public byte[] getStep3Command(int volume) {
        byte[] data = new byte[8];
        data[0] = 0x02;
        data[1] = 0x01;
        data[2] = 0x00;
        if(volume >= 8) {
             data[3] = 0x05;
            data[4] = (byte)(volume << 5);
        } else {
             data[3] = 0x04;
            data[4] = (byte)(volume << 5);
        }
        data[5] = 0x00;
        data[6] = 0x55;
        data[7] = (byte)(volume + 1);

        CmdFrame cmdFrame = dspJni.DSPGenWriteDataCmd(data, (byte) data.length);
        return cmdFrame.abyData;
    }
    /**
     * Like step 3 but with byte 3 fixed at 0x04. Volume 8 adds 1 after the shift, so (8 << 5) + 1
     * = 257 is stored as 0x01 by the byte cast.
     */
    public byte[] getStep6Command(int volume) {
        byte[] data = new byte[8];
        data[0] = 0x02;
        data[1] = 0x01;
        data[2] = 0x00;
        data[3] = 0x04;
        if(volume == 8) {
            data[4] = (byte) ((volume << 5)+1);
        } else {
            data[4] = (byte)(volume << 5);
        }
        data[5] = 0x00;
        data[6] = 0x55;
        data[7] = (byte)(volume + 1);

        CmdFrame cmdFrame = dspJni.DSPGenWriteDataCmd(data, (byte) data.length);
        return cmdFrame.abyData;
    }

    public byte[] getStep5Command(int volume) {
        byte[] data = {};

        CmdFrame cmdFrame = dspJni.DSPGenWriteDataCmd(data, (byte) data.length);
        return cmdFrame.abyData;
    }

    public byte[] getStep8Command(){
         // The cast is needed because 0xfc (252) lies outside Java's signed byte range.
         byte[] data = {0x02, (byte) 0xfc};

        CmdFrame cmdFrame = dspJni.DSPGenWriteDataCmd(data, (byte) data.length);
        return cmdFrame.abyData;
    }

    public byte[] convertDspCeoffStructToByteArray(DspCeoff dspCeoff) {
        return dspJni.convertDspCeoffStructToByteArray(dspCeoff);
    }

    public byte[] convertDspNameStructToByteArray(DspNames dspNames) {
        return dspJni.convertDspNameStructToByteArray(dspNames);
    }

    public int saveProfileToLocalFile(final String sFileName, DspCeoff dspCeoff) {
        return dspJni.saveProfileToLocalFile(sFileName, dspCeoff);
    }

    /**
     * The native reader gets the path returned by Assertions.checkFilePath, not the raw argument.
     */
    public DspCeoff readFromLocalFile(String sPath) {
        String sSourceFileName = Assertions.checkFilePath(sPath);
        return dspJni.readFromLocalFile(sSourceFileName);
    }

    public ReceiveReport parseResponse(final byte[] abyResponse, int iResponseLen, ReceiveReport receiveReport){
        return dspJni.DSPParseResponse(abyResponse, iResponseLen, receiveReport);
    }

    public DspCeoff parseDspCeoff(byte[] dspCeoffBytes) {
        return dspJni.DSPParseDspCeoff(dspCeoffBytes);
    }

    public DspNames parseDspName(byte[] dspNames) {
        return dspJni.DSPParseDspName(dspNames);
    }

    /**
     * Shares DSPEnableEqCmd with enableEqCmd; here the int comes from Bypass.getValue() rather
     * than from a boolean mapped to 1 or 0.
     */
    public byte[] getEQBypassCmd(Bypass bypass){
        CmdFrame cmdFrame = dspJni.DSPEnableEqCmd(bypass.getValue());
        return cmdFrame.getAbyData();
    }

    public byte[] getDelayCmd(int channel, double value) {
        int iChannel = Assertions.checkChannel(channel);
        CmdFrame cmdFrame = dspJni.DSPGetDelayCmd(iChannel, value);
        return cmdFrame.getAbyData();
    }

    public void genFilter(int iKind, double dFs, double dFc, int iOrder, int iFilterType, int iDotNums, double[] dFreqs, double[] dResponse) {
        dspJni.GenFilter(iKind, dFs, dFc, iOrder, iFilterType, iDotNums, dFreqs, dResponse);
    }

    public void getPeqDots(double fs, double f0, double Gain, double Q, double[] dFreqs, double[] dResponse, int iDotNums) {
        dspJni.GetPeqDots(fs, f0, Gain, Q, dFreqs, dResponse, iDotNums);
    }

    public void getFreqDots(double fs, double dDotNums, double[] dFreqs) {
        dspJni.GetFreqDots(fs, dDotNums, dFreqs);
    }

    public byte[] getReadSourceCmd(){
        CmdFrame cmdFrame = dspJni.DSPGetReadSourceCmd();
        return cmdFrame.getAbyData();
    }

    public byte[] saveParameterCommand(int iProfile){
        byte[] data = {};
        return genDspCommand(data);
    }

    public byte[] getReadProfilesCmd(int iProfile) {
        CmdFrame cmdFrame = dspJni.DSPGetReadProfilesCmd(iProfile);
        return cmdFrame.getAbyData();
    }

    public byte[] getReadCurrentProfilesCmd(){
        CmdFrame cmdFrame = dspJni.DSPGetReadCurrentProfilesCmd();
        return cmdFrame.getAbyData();
    }

    public byte[] enableEqCmd(boolean bEnable) {
        CmdFrame cmdFrame = dspJni.DSPEnableEqCmd(bEnable? 1:0);
        return cmdFrame.getAbyData();
    }

    public byte[] getEqCmd(int channel, int iFCIndex, double dFc, double dQ, double dGain) {
        int iChannel = Assertions.checkChannel(channel);
        int iIndex = Assertions.checkEqBand(iFCIndex);
        double dValidFc = Assertions.checkFrequency(dFc);
        double dValidGain = Assertions.checkEqGainValue(dGain);
        CmdFrame cmdFrame = dspJni.DSPGetEqCmd(iChannel,iIndex,dValidFc,dQ,dValidGain);
        return cmdFrame.getAbyData();
    }

    /**
     * Uses the LPF channel and order checks, so high-pass and low-pass commands accept the same
     * channel and slope ranges. The log line prints the raw dFc and iOrder, not the checked values
     * passed to the native builder.
     */
    public byte[] getHpfCmd(int channel,int bEnable,double dFc,int iOrder,FilterType type) {
        int iChannel = Assertions.checkLpfChannel(channel);
        double dValidFc = Assertions.checkFrequency(dFc);
        int iSlope = Assertions.checkLpfOrder(iOrder);
        LogUtil.d(TAG,"DSPGetHpfCmd channel=" + iChannel +",bypass=" + bEnable + ",type=" + type.getValue()+ "" + dFc + ",slope=" +iOrder);
        CmdFrame cmdFrame = dspJni.DSPGetHpfCmd(iChannel, bEnable, dValidFc, iSlope, type.getValue());
        return cmdFrame.getAbyData();
    }

    public byte[] getLpfCmd(int channel,int bEnable,double dFc,int iOrder,FilterType type) {
        int iChannel = Assertions.checkLpfChannel(channel);
        double dValidFc = Assertions.checkFrequency(dFc);
        int iSlope = Assertions.checkLpfOrder(iOrder);
        CmdFrame cmdFrame = dspJni.DSPGetLpfCmd(iChannel, bEnable, dValidFc, iSlope, type.getValue());
        return cmdFrame.getAbyData();
    }

    /**
     * The channel is shifted by one before checkVolumeIndex, so channel 0 is checked and sent as
     * 1.
     */
    public byte[] getGainCmd(int channel,double dGain, MuteStatus muteStatus, Phase phase) {
        int iChannel = Assertions.checkVolumeIndex(channel + 1);
        double dValidGain = Assertions.checkGainValue(dGain);
        CmdFrame cmdFrame = dspJni.DSPGetGainCmd(iChannel,dValidGain, muteStatus.getValue(),phase.getValue());
        return cmdFrame.getAbyData();
    }

    /**
     * The 0x05 payloads are a sub-code and then, for some codes, a value: 0 and 1 carry nothing, 2
     * carries a source, 3 main volume, 4 bass volume and 5 scene.
     */
    public byte[] genHandShakeCommand(){
        byte[] data = {5, 0};
        return genDspCommand(data);
    }

    public byte[] genInitCommand() {
        byte[] data = {5, 1};
        return genDspCommand(data);
    }

    public byte[] genSwitchSourceCommand(DspSource source) {
        byte[] data = {5, 2, (byte) source.getSource()};
        return genDspCommand(data);
    }

    public byte[] genSwitchSceneCommand(byte scene) {
        // The payload gets the byte returned by the Assertions check, not the raw argument.
        byte iValidScene = Assertions.checkScene(scene);
        byte[] data = {5, 5, iValidScene};
        return genDspCommand(data);
    }

    public byte[] genSetBassVolumeCommand(byte volume) {
        byte iValidBass = Assertions.checkBassVolume(volume);
        byte[] data = {5, 4, iValidBass};
        return genDspCommand(data);
    }

    public byte[] genSetMainVolumeCommand(byte volume) {
        byte iValidMainVolume = Assertions.checkMainVolume(volume);
        byte[] data = {5, 3, iValidMainVolume};
        return  genDspCommand(data);
    }

    /**
     * Package-private wrapper used by the 0x05 builders and saveParameterCommand. The length is
     * cast to byte, so a 200-byte payload would be passed with length -56.
     */
    byte[] genDspCommand(byte []data) {
        CmdFrame cmdFrame = dspJni.DSPGenWriteDataCmd(data, (byte) data.length);
        return cmdFrame.getAbyData();
    }
    /**
     * Inserts 0x04 at the front of the caller's list in place, so the list must be modifiable and
     * grows by one. Calling this twice on the same list adds a second 0x04. The boxed bytes are
     * then copied into a primitive array for the native call.
     */
    public byte[] getDspCeoffFilePackageCommand(List<Byte> file) {
        byte[] data = {0x04};
        file.add(0,data[0]);

        byte[] bytes = new byte[file.size()];
        for (int index = 0; index < file.size(); index++) {
            bytes[index] = file.get(index);
        }

        CmdFrame cmdFrame = dspJni.DSPGenWriteDataCmd(bytes, (byte) bytes.length);
        return cmdFrame.abyData;
    }



}
