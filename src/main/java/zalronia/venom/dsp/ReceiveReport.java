/*
 * Collects the fields of one DSP reply: signal, type, save status, source and current profile
 * codes, a password string, and nested file, coefficient and name objects. An instance is passed
 * to and returned by the native DSPParseResponse. file and dspCeoff are created up front, while
 * dspNames starts null and toString leaves it out.
 */
package zalronia.venom.dsp;

public class ReceiveReport {
    public int iSignal ;
    public int iType ;
    public int iSaveStatus ;
    public int iSource ;
    public int iCurrentProfile ;
    public String sPassword = "";
    public DSP_FILE file = new DSP_FILE();
    public DspCeoff dspCeoff = new DspCeoff();
    public DspNames dspNames ;

    @Override
    public String toString() {
        return "ReceiveReport{" +
                "iSignal=" + iSignal +
                ", iType=" + iType +
                ", iSaveStatus=" + iSaveStatus +
                ", iSource=" + iSource +
                ", iCurrentProfile=" + iCurrentProfile +
                ", sPassword='" + sPassword + '\'' +
                ", file=" + file +
                ", dspCeoff=" + dspCeoff +
                '}';
    }
}
