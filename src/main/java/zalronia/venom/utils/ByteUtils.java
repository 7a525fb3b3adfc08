package zalronia.venom.utils;

import java.util.Arrays;

public class ByteUtils {

    /**
     * Returns a new array with the byte added at the end.
     */
    public static byte[] appendByteArray(byte[] src, byte value) {
        // src is never changed. copyOf pads the new last slot with 0, and the next line overwrites
        // it.
        byte[] result = Arrays.copyOf(src, src.length + 1);
        result[src.length] = value;
        return result;
    }

    /**
     * Returns a new array holding src followed by append.
     */
    public static byte[] appendByteArray(byte[] src, byte[] append) {
        // Example: {1, 2} followed by {3} gives {1, 2, 3}, and an empty append gives a copy of
        // src.
        byte[] result = Arrays.copyOf(src, src.length + append.length);
        System.arraycopy(append, 0, result, src.length, append.length);
        return result;
    }

    /**
     * Bytes from index from (inclusive) to index to (exclusive).
     */
    public static byte[] copyOfRange(byte[] src, int from, int to) {
        return Arrays.copyOfRange(src, from, to);
    }

    /**
     * One byte as "0x" and two upper-case hex digits, e.g. 0x0A.
     */
    public static String getHexString(byte value) {
        // Masking with 0xFF keeps a negative byte in 0..255: (byte) -1 gives "ff", not "ffffffff".
        String hex = Integer.toHexString(value & 0xFF);
        if (hex.length() == 1) {
            hex = "0" + hex;
        }
        return "0x" + hex.toUpperCase();
    }

    /**
     * Packs two digit characters into one byte, high nibble first: '1','2' gives 0x12. Each
     * character becomes (c - '0') in 4 bits, so '0'..'9' give 0..9 and the '\n' padding gives
     * 10, the nibble that AppInfo.getPhoneFromByteArray drops.
     */
    public static byte getByteFromHighAndLow(char high, char low) {
        // The mask keeps any char within one nibble. For '\n', 10 - 48 = -38, and -38 & 0x0F = 10.
        int h = (high - '0') & 0x0F;
        int l = (low - '0') & 0x0F;
        return (byte) ((h << 4) | l);
    }
}
