/*
 * Bridges to a native library for filter curve math, profile file I/O, command-frame building and
 * reply parsing. The static block loads the library when the class is first initialised, before
 * any native method can run. One lazily created instance is handed out by getInstance, and the
 * protected native methods are reached from DspCommandManager in the same package.
 */
package zalronia.venom.dsp;

public class DSPJni {
    static {
        System.loadLibrary("");
    }
    /**
     * Created on the first getInstance call and reused after that; the private constructor keeps
     * other code from making more.
     */
    private static DSPJni dspJni = null;
    // Native methods implemented in the loaded library
    native protected void GenFilter(int iKind, double dFs, double dFc, int iOrder, int iFtype, int iDotNums, double[] dFreqs, double[] dResponse);
    native protected byte[] convertDspCeoffStructToByteArray(DspCeoff dspCeoff);
    native protected byte[] convertDspNameStructToByteArray(DspNames dspNames);
    native protected int saveProfileToLocalFile(String sPath, DspCeoff dspCeoff);
    native protected DspCeoff readFromLocalFile(String sPath);
    /**
     * Returns nothing, so any result comes back through the caller's dFreqs and dResponse arrays;
     * GenFilter and GetFreqDots have the same shape.
     */
    native protected void GetPeqDots(double fs, double f0, double Gain, double Q, double[] dFreqs, double[] dResponse, int iDotNums);
    native protected void GetFreqDots(double fs, double dDotNums, double[] dFreqs);
    native protected CmdFrame DSPGetReadSourceCmd();
    native protected CmdFrame DSPGetReadCurrentProfilesCmd();
    native protected CmdFrame DSPGetReadProfilesCmd(int iIndex);
    native protected CmdFrame DSPGetHpfCmd(int iChannel, int bEnable, double dFc, int iOrder, int iFtype);
    native protected CmdFrame DSPGetLpfCmd(int iChannel, int bEnable, double dFc, int iOrder, int iFtype);
    native protected CmdFrame DSPGetEqCmd(int iChannel, int iFCIndex, double dFc, double dQ, double dGain);
    native protected CmdFrame DSPEnableEqCmd(int bEnable);
    native protected CmdFrame DSPGetDelayCmd(int iIndex, double dDelay);
    native protected CmdFrame DSPGetGainCmd(int iChannel, double dGain, int iMute, int iPhase);
    native protected CmdFrame DSPGenWriteDataCmd(byte[] abyData, byte byLen);
    /**
     * Takes a ReceiveReport as an argument and also returns one; DspCommandManager.parseResponse
     * passes both straight through.
     */
    native protected ReceiveReport DSPParseResponse(byte[] abyData, int iLen, ReceiveReport receiveReport);
    native protected DspCeoff DSPParseDspCeoff(byte[] abyData);
    native protected DspNames DSPParseDspName(byte[] abyData);

    private DSPJni(){}
    public static DSPJni getInstance(){
        if (dspJni == null){
            dspJni = new DSPJni();
        }
        return dspJni;
    }
}
