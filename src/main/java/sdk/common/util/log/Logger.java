/*
 * Filters log calls by a static level string, turns each message and its arguments into one line,
 * and hands that line to every registered adapter. log checks isLoggable, then builds the text
 * with format. println then adds any throwable's stack trace and passes the line to each entry in
 * adapters, all under the class lock. addAdapter stores each adapter wrapped through LogUtil.wrap.
 * While no adapter is registered, an accepted message still goes to LogUtil.trace but reaches no
 * adapter.
 */
package sdk.common.util.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class Logger {

  public static String level = "V";
  public static List<LogAdapter> adapters = new ArrayList<>();

 

  /**
   * Only the first character of lvl is read, so "Debug" acts as "D". With level "W", info at
   * Log.INFO (4) is below Log.WARN (5) and is dropped. A null or empty lvl blocks everything,
   * while lowercase or unknown letters let every priority through.
   */
  public static boolean isLoggable(String lvl, int priority) {
        if (lvl == null || lvl.length() == 0) return false;
        int threshold;
        switch (lvl.charAt(0)) {
            case 'V': threshold = Log.VERBOSE; break;   // Most verbose
            case 'D': threshold = Log.DEBUG; break;
            case 'I': threshold = Log.INFO; break;      // information only
            case 'W': threshold = Log.WARN; break;
            case 'E': threshold = Log.ERROR; break;
            case 'A': threshold = Log.ASSERT; break;    // Least verbose
            default: threshold = 0; break;              // 'U' and unknown levels let every priority through
        }
     return priority >= threshold;
  }

 

  public static synchronized void log(
      int priority,
      Throwable t,
      String message,
      Object... args) {
 

    if (!isLoggable(level, priority)) {
      return;
    }
     LogUtil.trace(message);

    final String TAG = "icod";
    // A null message stays null, so a throwable alone becomes the whole message in println.
    if (message != null) message = format(message, args);
 

    
    println(priority, TAG, message, t);
  }

  /**
   * With both a message and a throwable, the stack trace is appended after " : ". A blank result
   * is replaced by a placeholder, so adapters receive that text instead of a blank line.
   */
  public static synchronized void println(int priority, String tag, String msg, Throwable tr) {
    if (tr != null && msg != null) {
      msg += " : " + LogUtil.stackTraceOf(tr);
    }
    if (tr != null && msg == null) {
      msg = LogUtil.stackTraceOf(tr);
    }
    if (LogUtil.isBlank(msg)) {
      msg = "Empty/NULL log message";
    }
    for (LogAdapter a : adapters) {
      a.write(priority, tag, msg);
    }
  }

  // Appends the description of every argument to the message; no placeholders are substituted.
  public static String format(String message, Object... args) {
    StringBuilder builder = new StringBuilder();
    int length = 0;
    if (args != null) {
      length = args.length;
    }
    builder.append(message);
    for (int i = 0; i < length; i++) {
      builder.append(LogUtil.describe(args[i]));
    }
    return builder.toString();
  }

  public static synchronized void addAdapter(LogAdapter adapter) {
    adapters.add(LogUtil.wrap(adapter));
  }

  public static synchronized void clearAdapters() {
    adapters.clear();
  }

  public static void error(Throwable t, String message, Object... args) {
    log(Log.ERROR, t, message, args);
  }

  public static void error(String message, Object... args) {
    error(null, message, args);
  }

  public static void info(String message, Object... args) {
    log(Log.INFO, null, message, args);
  }
}
