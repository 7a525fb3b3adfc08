package zalronia.venom.dsp;

public class ReceiveReport {
    public int iSignal ;
    public int iType ;
    public int iSaveStatue ;
    public int iSource ;
    public int iCurrentProfile ;
    public String iPassWord = "";
    public DSP_FILE file = new DSP_FILE();
    public DspCeoff dspCeoff = new DspCeoff();
    public DspNames dspNames ;

    @Override
    public String toString() {
        return "ReceiveReport{" +
                "iSignal=" + iSignal +
                ", iType=" + iType +
                ", iSaveStatue=" + iSaveStatue +
                ", iSource=" + iSource +
                ", iCurrentProfile=" + iCurrentProfile +
                ", iPassWord='" + iPassWord + '\'' +
                ", file=" + file +
                ", dspCeoff=" + dspCeoff +
                '}';
    }
}
