/*
 * Sink that Logger passes each filtered, formatted line to.
 */
package sdk.common.util.log;

public interface LogAdapter {
    void write(int priority, String tag, String message);
}
