package sdk.hardware.serial.util;

/**
 * The XOR check of serial frames: the last byte is the XOR of the bytes before it.
 */
public class ChecksumUtil {

    private static int xor(byte[] bytes, int start, int end) {
        int check = 0;
        for (int i = start; i < end; i++) {
            check ^= bytes[i];
        }
        return check & 0xFF;
    }

    /**
     * Whether the last byte is the XOR of the bytes from start up to it.
     */
    public static boolean verify(byte[] bytes, int start) {
        return bytes.length > start && xor(bytes, start, bytes.length - 1) == (bytes[bytes.length - 1] & 0xFF);
    }

    /**
     * The XOR of all bytes as two uppercase hex digits; "00" for none.
     */
    public static String checksumHex(byte[] bytes) {
        return HexConverter.byteToHex((byte) xor(bytes, 0, bytes.length));
    }
}
