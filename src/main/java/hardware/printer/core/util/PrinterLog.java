package hardware.printer.core.util;

import android.util.Log;

import java.util.Arrays;

/**
 * The printer's debug log: a message and its values.
 */
public class PrinterLog {
    private static final String TAG = "printer";

    public static void log(String message, Object... args) {
        Log.d(TAG, message + " " + Arrays.toString(args));
    }
}
