package hardware.printer.core.util;

import android.content.Context;

/**
 * The application context the printer code works in.
 */
public class ContextHolder {
    private static Context context;

    public static void init(Context context) {
        ContextHolder.context = context.getApplicationContext();
    }
}
