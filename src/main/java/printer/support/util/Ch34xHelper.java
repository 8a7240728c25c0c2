/*
 * Static helpers for showing a short Toast and for formatting received bytes as hex text;
 * reDataLabel is a public, mutable string with no use in the code shown.
 */
package printer.support.util;

import android.content.Context;
import android.widget.Toast;

public class Ch34xHelper {

    public static String reDataLabel = "reData";

    public static void showToast(Context context, String content) {
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * 字节数组转16进制字符串
     *
     * @param bytes 需要转换的byte数组
     * @param num   需要转换的字节数
     * @return 转换后的Hex字符串
     */
    public static String bytesToHex(byte[] bytes, int num) {
        StringBuilder hexStr = new StringBuilder("");
        if (bytes == null || bytes.length <= 0) {
            return null;
        }
        int digital;
        for (int i = 0; i < num; i++) {
            // Masking with 0xff turns negative bytes into 0 to 255, and a single hex digit is
            // padded with a leading zero, so {0x0A, (byte) 0xFF} with num 2 gives "0aff". num must
            // not exceed bytes.length, and num 0 gives "".
            digital = bytes[i] & 0xff;
            String hex = Integer.toHexString(digital);
            if (hex.length() < 2) {
                hexStr.append(0);
            }
            hexStr.append(hex);
        }
        return hexStr.toString();
    }
}
