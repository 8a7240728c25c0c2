package sdk.common.util.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * Helpers behind Logger: the raw trace, stack traces, argument descriptions and the level check
 * around each adapter.
 */
final class LogUtil {

    private static final String TAG = "LogUtil";

    private LogUtil() {
    }

    /** The raw message, before formatting, goes to the platform log at VERBOSE. */
    static void trace(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    static String stackTraceOf(Throwable t) {
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        t.printStackTrace(printer);
        printer.flush();
        return writer.toString();
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Arrays show their elements; everything else its string form, null as "null". */
    static String describe(Object o) {
        if (o == null) return "null";
        if (o instanceof Object[]) return Arrays.deepToString((Object[]) o);
        if (o instanceof byte[]) return Arrays.toString((byte[]) o);
        if (o instanceof short[]) return Arrays.toString((short[]) o);
        if (o instanceof int[]) return Arrays.toString((int[]) o);
        if (o instanceof long[]) return Arrays.toString((long[]) o);
        if (o instanceof float[]) return Arrays.toString((float[]) o);
        if (o instanceof double[]) return Arrays.toString((double[]) o);
        if (o instanceof char[]) return Arrays.toString((char[]) o);
        if (o instanceof boolean[]) return Arrays.toString((boolean[]) o);
        return o.toString();
    }

    /** The adapter receives only lines that pass Logger's level, println included. */
    static LogAdapter wrap(final LogAdapter adapter) {
        return new LogAdapter() {
            @Override
            public void write(int priority, String tag, String message) {
                if (Logger.isLoggable(Logger.level, priority)) {
                    adapter.write(priority, tag, message);
                }
            }
        };
    }
}
