/*
 * Drives a serial QR scanner through the SerialPortUtil instance from getInstance, passing each
 * received chunk to OnQRCodeScanResult as raw text or as hex. openQRCodeScanner sets the path,
 * baud rate and receive callback, then starts reading in sleep mode with a read delay.
 * checkDeviceConnect sets up that same instance at 115200 baud, sends "43" and takes a matching
 * reply as proof that the device is present, while a Handler timeout reports false otherwise. Both
 * paths configure the instance that getInstance returns, so a probe replaces the path, baud rate
 * and callback set by openQRCodeScanner.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Handler;

import com.selvivo.tzc.dewoserialport.util.SerialPortUtil;
import com.zennetra.wbintelligenthardwaresdk.interf.CheckPortListener;

import java.io.IOException;

import sdk.hardware.serial.util.HexConverter;

public class QRCodeScanner {
    /**
     * Any readMode other than READ_STRING_MODE is treated as hex.
     */
    public static final int READ_HEX_MODE = 1001;
    public static final int READ_STRING_MODE = 1002;

    public interface OnQRCodeScanResult {
        void scanResult(String result);
    }

    /**
     * Set only by openQRCodeScanner; closeQRCodeScanner does nothing if it was never opened.
     */
    private SerialPortUtil mSerialPortUtil;

    public void openQRCodeScanner(String device, int baudrate, int readMode, OnQRCodeScanResult qrCodeScanResult) {
        // The default read delay is 200 ms.
        openQRCodeScanner(device, baudrate, readMode, 200L, qrCodeScanResult);
    }

    public void openQRCodeScanner(String device, int baudrate, int readMode, long rDelay, OnQRCodeScanResult qrCodeScanResult) {
        mSerialPortUtil = SerialPortUtil.getInstance();
        mSerialPortUtil.setPath(device);
        mSerialPortUtil.setBaudrate(baudrate);
        mSerialPortUtil.setSerilaPortResult(comBean -> {
            String s;
            if (readMode == READ_STRING_MODE) {
                // Decodes with the platform default charset, which is UTF-8 on Android.
                s = new String(comBean.bRec);
            } else {
                s = HexConverter.bytesToHex(comBean.bRec);
            }
            if (qrCodeScanResult != null) {

                qrCodeScanResult.scanResult(s);
            }
        });
        // Delays under 40 ms fall back to 200, so 30 becomes 200 while 40 stays 40.
        if (rDelay < 40L) {
            rDelay = 200L;
        }
        mSerialPortUtil.startSerialPort(SerialPortUtil.READ_SLEEP_MODE, rDelay);

    }

    /**
     * Set by the receive callback on a matching reply, so the timeout runnable skips reporting
     * false.
     */
    private boolean openFlag = false;

    /**
     * The probe always runs at 115200 baud, whatever baud rate the scanner was opened with. The
     * Handler is created on the calling thread, which needs a Looper.
     */
    public void checkDeviceConnect(String device, int readMode, long delay, CheckPortListener listener) {
        openFlag = false;
        SerialPortUtil serialPortUtil = SerialPortUtil.getInstance();
        Handler handler = new Handler();
        Runnable checkRunnable = () -> {
            if (!openFlag) {
                if (listener != null) {
                    listener.result(false);
                }
                try {
                    serialPortUtil.closeSerialPort();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        serialPortUtil.setPath(device);
        serialPortUtil.setBaudrate(115200);
        serialPortUtil.setSerilaPortResult(comBean -> {
            if (readMode == READ_STRING_MODE) {
                String s = new String(comBean.bRec);
                // The whole received chunk must equal "12345" exactly; a reply split across chunks
                // or padded does not match, and the timeout then reports false.
                if (s.equals("12345")) {
                    if (listener != null) {
                        openFlag = true;
                        listener.result(true);
                        handler.removeCallbacks(checkRunnable);
                        try {
                            serialPortUtil.closeSerialPort();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                String s = HexConverter.bytesToHex(comBean.bRec);
                if (s.equals("")) {
                    if (listener != null) {
                        openFlag = true;
                        listener.result(true);
                        handler.removeCallbacks(checkRunnable);
                        try {
                            serialPortUtil.closeSerialPort();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
        // Posted before the port starts so that a start failure can cancel it.
        handler.postDelayed(checkRunnable, delay);
        try {
            serialPortUtil.startSerialPort(SerialPortUtil.READ_SLEEP_MODE, 200L);
            serialPortUtil.sendData("43");
        } catch (SecurityException e) {
            e.printStackTrace();
            if (listener != null) listener.result(false);
            handler.removeCallbacks(checkRunnable);
        }
    }

    public void checkDeviceConnect(String device, int readMode, CheckPortListener listener) {
        checkDeviceConnect(device, readMode, 3000L, listener);
    }

    public void closeQRCodeScanner() throws IOException {
        if (mSerialPortUtil != null) {
            mSerialPortUtil.closeSerialPort();
        }
    }
}
