/*
 * Pairs a length with a byte buffer for a file carried inside a ReceiveReport, and prints both in
 * toString.
 */
package zalronia.venom.dsp;

import java.util.Arrays;

public class DSP_FILE {
    public int file_len ;
    /**
     * file_len is still 0 when this initializer runs, so the array starts empty.
     */
    public byte[] file_dat = new byte[file_len];

    @Override
    public String toString() {
        return "DSP_FILE{" +
                "file_len=" + file_len +
                "" + Arrays.toString(file_dat) +
                '}';
    }
}
