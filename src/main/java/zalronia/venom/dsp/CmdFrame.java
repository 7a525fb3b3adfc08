/*
 * Holds one command frame built by the native layer, as a byte length plus the frame bytes that
 * DspCommandManager returns to its callers.
 */
package zalronia.venom.dsp;

public class CmdFrame {
    public byte byteLength;
    public byte[] abyData;

    public byte getByteLength() {
        return byteLength;
    }

    public void setByteLength(byte byteLength) {
        this.byteLength = byteLength;
    }

    public byte[] getAbyData() {
        return abyData;
    }

    public void setAbyData(byte[] abyData) {
        this.abyData = abyData;
    }
}
