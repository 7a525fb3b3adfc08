/*
 * Holds ten name slots of eleven chars each; the native name parser returns this type and the
 * native serializer turns it back into bytes.
 */
package zalronia.venom.dsp;

import java.util.Arrays;

public class DspNames {
    public char[][] name = new char[10][10+1];

    @Override
    public String toString() {
        return "DspNames{" +
                "name=" + Arrays.deepToString(name) +
                '}';
    }
}
