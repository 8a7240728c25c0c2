package scale.serial.port.util;

import android.util.Log;

import com.kongqw.serialportlibrary.SerialPortManager;

/**
 * The one place the SDK makes its serial port managers; tag names the caller in the log.
 */
public class SerialPortManagerFactory {

    public static SerialPortManager create(String tag) {
        Log.d("SerialPortManagerFactory", "create for " + tag);
        return new SerialPortManager();
    }
}
