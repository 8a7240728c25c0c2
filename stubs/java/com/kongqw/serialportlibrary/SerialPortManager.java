/*
 * Stand-in for the outside serial port library com.kongqw.serialportlibrary, which no registry
 * serves: the members the SDK calls, written from its callers. It reads and writes the device
 * file as it is; the line settings are the device's own (a pseudo-terminal in tests).
 */
package com.kongqw.serialportlibrary;

import com.kongqw.serialportlibrary.listener.OnOpenSerialPortListener;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SerialPortManager {
    private OnOpenSerialPortListener openListener;
    private volatile OnSerialPortDataListener dataListener;
    private FileInputStream input;
    private FileOutputStream output;
    private Thread readThread;

    public SerialPortManager setOnOpenSerialPortListener(OnOpenSerialPortListener listener) {
        openListener = listener;
        return this;
    }

    public SerialPortManager setOnSerialPortDataListener(OnSerialPortDataListener listener) {
        dataListener = listener;
        return this;
    }

    public boolean openSerialPort(String path, int baudRate) {
        return openSerialPort(new File(path), baudRate);
    }

    /** Tells the open listener set so far; a read thread hands what arrives to the data listener. */
    public boolean openSerialPort(File device, int baudRate) {
        if (!device.canRead() || !device.canWrite()) {
            if (openListener != null) openListener.onFail(device, OnOpenSerialPortListener.Status.NO_READ_WRITE_PERMISSION);
            return false;
        }
        try {
            input = new FileInputStream(device);
            output = new FileOutputStream(device);
        } catch (IOException e) {
            if (openListener != null) openListener.onFail(device, OnOpenSerialPortListener.Status.OPEN_FAIL);
            return false;
        }
        final FileInputStream in = input;
        readThread = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    // Bytes wait in the device until a data listener is there to take them.
                    OnSerialPortDataListener listener = dataListener;
                    if (listener != null && in.available() > 0) {
                        listener.onDataReceived(Arrays.copyOf(buffer, in.read(buffer)));
                    } else {
                        Thread.sleep(10);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // closed
            }
        }, "SerialPortManager " + device);
        readThread.start();
        if (openListener != null) openListener.onSuccess(device);
        return true;
    }

    public void closeSerialPort() {
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        try {
            if (input != null) input.close();
            if (output != null) output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        input = null;
        output = null;
    }

    /** false when the port is not open or the write fails. */
    public boolean sendBytes(byte[] bytes) {
        if (output == null) return false;
        try {
            output.write(bytes);
        } catch (IOException e) {
            return false;
        }
        if (dataListener != null) dataListener.onDataSent(bytes);
        return true;
    }
}
