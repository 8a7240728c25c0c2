/*
 * Drives up to four serial ports. Each index is tied to its own long-lived SerialPortManager and
 * to a device name taken from System's TTY constants. open searches the devices reported by
 * SerialPortFinder for that name and opens the match at the requested baud rate. write and close
 * act on the same manager. setListener attaches callbacks that report the open result and forward
 * received bytes to a caller's Listener, and it logs traffic in both directions as hex.
 */
package com.t507;

import android.util.Log;

import com.blankj.utilcode.util.ConvertUtils;
import com.kongqw.serialportlibrary.Device;
import com.kongqw.serialportlibrary.SerialPortFinder;
import com.kongqw.serialportlibrary.SerialPortManager;
import com.kongqw.serialportlibrary.listener.OnOpenSerialPortListener;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;

import java.io.File;
import java.util.ArrayList;

public class Uart {
    private final static String TAG = Uart.class.getSimpleName();

    // 事件监听
    public interface Listener {
        void onOpen(boolean isOpened);

        void onDataRecv(byte[] bytes);
    }

    /**
     * Created once when the class loads and reused across open and close cycles. Indices 0 to 2
     * get one each, and every other index, including negative ones, shares the fourth.
     */
    private static SerialPortManager serialPortManager1 = new SerialPortManager();
    private static SerialPortManager serialPortManager2 = new SerialPortManager();
    private static SerialPortManager serialPortManager3 = new SerialPortManager();
    private static SerialPortManager serialPortManager4 = new SerialPortManager();

    /**
     * 打开串口
     */
    public static boolean open(int index, int baudRate) {
        SerialPortFinder serialPortFinder = new SerialPortFinder();
        ArrayList<Device> devices = serialPortFinder.getDevices();
        // Names are compared case-insensitively, and the first match wins. If nothing matches,
        // open returns false without touching the manager.
        for (Device d : devices) {
            if (getSerialPath(index).equalsIgnoreCase(d.getName())) {
                return getSerialPortManager(index).openSerialPort(d.getFile(), baudRate);
            }
        }

        return false;
    }

    /**
     * 关闭串口
     */
    public static void close(int index) {
        getSerialPortManager(index).closeSerialPort();
    }

    /**
     * 写入数据
     */
    public static boolean write(int index, byte[] bytes) {
        // Passes through the manager's boolean result for this index.
        return getSerialPortManager(index).sendBytes(bytes);
    }

    /**
     * The callbacks capture index and listener. A null listener is allowed: events are still
     * logged and simply not forwarded.
     */
    public static void setListener(int index, final Listener listener) {

        OnOpenSerialPortListener onOpenSerialPortListener = new OnOpenSerialPortListener() {
            @Override
            public void onSuccess(File device) {
                Log.d(TAG, "index:" + index + "-openSerialPort--onSuccess");

                if (listener != null) {
                    listener.onOpen(true);
                }
            }

            @Override
            public void onFail(File device, Status status) {
                Log.d(TAG, "index:" + index + "-openSerialPort--onFail");

                if (listener != null) {
                    listener.onOpen(false);
                }
            }
        };

        OnSerialPortDataListener onSerialPortDataListener = new OnSerialPortDataListener() {
            @Override
            public void onDataReceived(byte[] bytes) {
                // The hex string is built only for the log line. The listener receives the
                // original byte array.
                String Hex = ConvertUtils.bytes2HexString(bytes);

                if (listener != null) {
                    listener.onDataRecv(bytes);
                }

                Log.d(TAG, "index:" + index + "" + Hex);
            }

            @Override
            public void onDataSent(byte[] bytes) {
                Log.d(TAG, "index:" + index + "-send:" + ConvertUtils.bytes2HexString(bytes));
            }
        };
        // The setters return the manager, which allows chaining. Calling setListener again
        // installs new callback objects on that same manager.
        getSerialPortManager(index).setOnOpenSerialPortListener(onOpenSerialPortListener)
                .setOnSerialPortDataListener(onSerialPortDataListener);
    }

    /**
     * Must use the same index-to-port mapping as getSerialPath, otherwise open would bind one
     * port's device to another port's manager.
     */
    private static SerialPortManager getSerialPortManager(int index) {
        SerialPortManager serialPortManager;
        switch (index) {
            case 0:
                serialPortManager = serialPortManager1;
                break;
            case 1:
                serialPortManager = serialPortManager2;
                break;
            case 2:
                serialPortManager = serialPortManager3;
                break;
            default:
                serialPortManager = serialPortManager4;
                break;
        }

        return serialPortManager;
    }

    /**
     * As in getSerialPortManager, any index outside 0 to 2 selects the fourth port, TTY_232.
     */
    private static String getSerialPath(int index) {
        String serialPort;
        switch (index) {
            case 0:
                serialPort = System.TTY_TTL1;
                break;
            case 1:
                serialPort = System.TTY_TTL2;
                break;
            case 2:
                serialPort = System.TTY_485;
                break;
            default:
                serialPort = System.TTY_232;
                break;
        }

        return serialPort;
    }
}
