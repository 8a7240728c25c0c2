package sdk.hardware.serial.util;

/**
 * Hex text and bytes, two uppercase digits per byte with no separator: {0x0A, 0xFF} is "0AFF".
 */
public class HexConverter {

    public static String byteToHex(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(byteToHex(b));
        }
        return builder.toString();
    }

    public static int hexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    public static byte hexToByte(String hex) {
        return (byte) hexToInt(hex);
    }

    /**
     * Either case is read; text of odd length is read as if it had a leading 0.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 == 1) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = hexToByte(hex.substring(2 * i, 2 * i + 2));
        }
        return bytes;
    }
}
