/*
 * Drives a lock board over a 9600-baud serial port using the instance from
 * SerialPortUtil.getInstance(). Frames are five bytes whose last byte is the XOR of the first
 * four. connectLockControl sends a probe and waits up to three seconds for a valid reply starting
 * 0x80; only then is the port kept in mSerialPortUtil and incoming data rerouted to handleCombean.
 * lockOpen and lockStatus do nothing until that has happened, and their replies reach OnLockResult
 * as openResult or status.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Handler;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;
import com.selvivo.tzc.dewoserialport.util.SerialPortUtil;
import com.zennetra.wbintelligenthardwaresdk.interf.CheckPortListener;

import java.io.IOException;

import sdk.hardware.serial.util.HexConverter;

public class LockControl {

    private static final String TAG = LockControl.class.getSimpleName();
    private static final int LOCK_BAUD = 9600;
    private static final long waitTime = 3000L;
    /**
     * Written by the reply callback and read by the timeout runnable.
     */
    private boolean openFlag = false;
    /**
     * Stays null until a probe reply passes its checksum, which gates lockOpen, lockStatus and
     * closeLockControl.
     */
    private SerialPortUtil mSerialPortUtil;
    private final OnLockResult mOnLockResult;

    public LockControl(OnLockResult listener){
        mOnLockResult = listener;
    }

    /**
     * Handles replies after connection; frames shorter than 10 hex characters (5 bytes) are
     * ignored.
     */
    private void handleCombean(ComBean comBean){
        String source = HexConverter.bytesToHex(comBean.bRec);
        if (source.length() < 10){
            return;
        }
        if (source.startsWith("8A")){
            int hex0 = Integer.parseInt(source.substring(0,2),16);
            int hex1 = Integer.parseInt(source.substring(2,4),16);
            int hex2 = Integer.parseInt(source.substring(4,6),16);
            int hex3 = Integer.parseInt(source.substring(6,8),16);
            int hex4 = Integer.parseInt(source.substring(8,10),16);
            // Checksum: the XOR of the first four bytes must equal the fifth.
            int hex5 = hex0 ^ hex1 ^ hex2 ^ hex3;
            if (hex4 == hex5){
                // The fourth byte decides the result: 0x11 gives false, 0x00 gives true, and any
                // other value gives no callback.
                if (source.startsWith("11",6)){
                    if (mOnLockResult != null){
                        mOnLockResult.openResult(false);
                    }
                }else if (source.startsWith("00",6)){
                    if (mOnLockResult != null){
                        mOnLockResult.openResult(true);
                    }
                }
            }else {
                if (mOnLockResult != null){
                    mOnLockResult.openResult(false);
                }
            }
        }else if (source.startsWith("80")){
            int hex0 = Integer.parseInt(source.substring(0,2),16);
            int hex1 = Integer.parseInt(source.substring(2,4),16);
            int hex2 = Integer.parseInt(source.substring(4,6),16);
            int hex3 = Integer.parseInt(source.substring(6,8),16);
            int hex4 = Integer.parseInt(source.substring(8,10),16);
            int hex5 = hex0 ^ hex1 ^ hex2 ^ hex3;
            if (hex4 == hex5){
                if (source.startsWith("11",6)){
                    if (mOnLockResult != null){
                        mOnLockResult.status(false);
                    }
                }else if (source.startsWith("00",6)){
                    if (mOnLockResult != null){
                        mOnLockResult.status(true);
                    }
                }
            }
        }
    }

    /**
     * If no valid 80 reply sets openFlag within waitTime (3000 ms), the listener gets false and
     * the port is closed. Each call clears openFlag first. The listener is called without a null
     * check on a reply or an exception, so it must not be null.
     */
    public void connectLockControl(String path, CheckPortListener listener){
        openFlag = false;
        SerialPortUtil portUtil = SerialPortUtil.getInstance();
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one.
        Handler handler = new Handler();
        // Timeout: it fires after waitTime unless a valid reply or a SecurityException cancels it
        // first.
        Runnable runnable = ()->{
            if (!openFlag && listener != null){
                listener.result(false);
                try {
                    portUtil.closeSerialPort();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        portUtil.setPath(path);
        portUtil.setBaudrate(LOCK_BAUD);
        // This first callback accepts only a probe reply, and a valid one replaces it with
        // handleCombean for all later data.
        portUtil.setSerilaPortResult(comBean -> {
            String source = HexConverter.bytesToHex(comBean.bRec);
            if (source.length() < 10){
                return;
            }
            if (source.startsWith("80")){
                int hex4 = Integer.parseInt(source.substring(8,10),16);
                int hex0 = Integer.parseInt(source.substring(0,2),16);
                int hex1 = Integer.parseInt(source.substring(2,4),16);
                int hex2 = Integer.parseInt(source.substring(4,6),16);
                int hex3 = Integer.parseInt(source.substring(6,8),16);
                int hex5 = hex0 ^ hex1 ^ hex2 ^ hex3;
                if (hex4 == hex5){
                    openFlag = true;
                    listener.result(true);
                    handler.removeCallbacks(runnable);
                    mSerialPortUtil = portUtil;
                    portUtil.setSerilaPortResult(this::handleCombean);
                }
            }
        });
        // The timer starts before the port is opened, so time spent opening counts toward the 3000
        // ms.
        handler.postDelayed(runnable,waitTime);
        String cmd = "80";
        try {
            portUtil.startSerialPort(SerialPortUtil.READ_SLEEP_MODE, 200L);
            int hex1 = Integer.parseInt("80",16);
            int hex2 = Integer.parseInt("01",16);
            int hex3 = 1;
            int hex4 = Integer.parseInt("33",16);
            // 0x80 ^ 0x01 ^ 0x01 ^ 0x33 = 0xB3, so the probe sent is "80010133b3".
            int hex5 = hex1 ^ hex2 ^ hex3 ^ hex4;
            String out = String.format("%02x%02x%02x%02x%02x",
                    Integer.parseInt(cmd, 16), Integer.parseInt("01",16),1, Integer.parseInt("33",16),hex5);
            portUtil.sendData(out);
        } catch (SecurityException e) {
            e.printStackTrace();
            // Cancelling the timer here keeps the listener from getting a second false.
            listener.result(false);
            handler.removeCallbacks(runnable);
        }

    }

    public void closeLockControl() throws IOException {
        if (mSerialPortUtil == null){
            return;
        }
        mSerialPortUtil.closeSerialPort();
    }

    public void lockOpen(int address){
        if (mSerialPortUtil == null){
            return;
        }
        int hex1 = Integer.parseInt("8A",16);
        int hex2 = Integer.parseInt("01",16);
        int hex3 = address;
        int hex4 = Integer.parseInt("11",16);
        int hex5 = hex1 ^ hex2 ^ hex3 ^ hex4;
        // For address 1, 0x8A ^ 0x01 ^ 0x01 ^ 0x11 = 0x9B, giving "8A010111" followed by "9b".
        String out = "8A01" + String.format("%02x",address) + "11" + String.format("%02x", hex5);
        mSerialPortUtil.sendData(out);
    }

    public void lockStatus(int address){
        if (mSerialPortUtil == null){
            return;
        }
        int hex1 = Integer.valueOf("80",16);
        int hex2 = Integer.valueOf("01",16);
        int hex3 = address;
        int hex4 = Integer.valueOf("33",16);
        int hex5 = hex1 ^ hex2 ^ hex3 ^ hex4;
        // For address 2, 0x80 ^ 0x01 ^ 0x02 ^ 0x33 = 0xB0, giving "80010233" followed by "b0".
        String out = "8001" + String.format("%02x",address) + "33" + String.format("%02x", hex5);
        mSerialPortUtil.sendData(out);
    }

    /**
     * Called from the serial callback only after a connection has been made, and only when a
     * reply's fourth byte is 0x00 or 0x11, except that a bad checksum on an open reply also gives
     * openResult(false).
     */
    public interface OnLockResult{
        void openResult(boolean res);
        void status(boolean open);
    }
}
