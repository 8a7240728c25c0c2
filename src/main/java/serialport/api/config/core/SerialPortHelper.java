package serialport.api.config.core;

import android.util.Log;

import sdk.hardware.serial.util.HexConverter;
import top.keepempty.sph.library.SerialPortJNI;

/**
 * Opens the configured port through SerialPortJNI, which holds one port at a time, and listens on
 * it, logging every read of up to readLength bytes, until close.
 */
public class SerialPortHelper {
    private static final String TAG = "SerialPortHelper";
    private final int readLength;
    private SerialPortConfig config;
    private boolean open;

    public SerialPortHelper(int readLength) {
        this.readLength = readLength;
    }

    public void setConfig(SerialPortConfig config) {
        this.config = config;
    }

    /**
     * Returns what SerialPortJNI.openPort returns: 0 when the port opened, -1 when it did not.
     */
    public int open() {
        int result = SerialPortJNI.openPort(config.port, config.baudRate, config.dataBits, config.stopBits, config.parity);
        open = result == 0;
        if (!open) Log.e(TAG, "open " + config.port + " failed: " + result);
        return result;
    }

    /**
     * Does nothing unless open succeeded.
     */
    public void startListening() {
        if (!open) return;
        new Thread(() -> {
            byte[] data;
            while ((data = SerialPortJNI.readPort(readLength)) != null) {
                if (data.length > 0) {
                    Log.d(TAG, config.port + " read " + HexConverter.bytesToHex(data));
                } else {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, TAG).start();
    }

    /**
     * Closes the port; the listening thread ends with it.
     */
    public void close() {
        if (!open) return;
        open = false;
        SerialPortJNI.closePort();
    }
}
