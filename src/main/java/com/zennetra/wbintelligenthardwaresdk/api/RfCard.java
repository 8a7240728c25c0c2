/*
 * Talks to an RF card reader at 19200 baud. open probes the device through SerialPortUtil, then
 * opens a SerialPortManager for normal traffic and starts a SendThread. Incoming bytes become a
 * hex string that handleData splits into commands, checks with ChecksumUtil.verify and dispatches
 * by operation code to readUid, readBlockData or feedback. readUidBlock and writeUidBlock store
 * the UID in mUid, build a command with a checksum appended and send it after suspending the
 * SendThread. Block-read and write replies are reported only while mUid is non-empty, and
 * reporting clears it, so a reply that arrives with no request pending is ignored.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.ConvertUtils;
import com.selvivo.tzc.dewoserialport.util.SerialPortUtil;
import com.kongqw.serialportlibrary.SerialPortManager;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;
import com.zennetra.wbintelligenthardwaresdk.interf.CheckPortListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import scale.serial.port.util.SerialPortManagerFactory;
import sdk.hardware.serial.util.ChecksumUtil;
import sdk.hardware.serial.util.HexConverter;

public class RfCard {
    private static final String TAG = RfCard.class.getSimpleName();
    /**
     * Not null-checked in the constructor, and the acknowledgement branch in handleData calls
     * feedback on it directly.
     */
    private final OnRfCardListener mOnRfCardListener;

    public interface OnRfCardListener {

        void readUid(String uid);


        void readBlockData(String data);

        void feedback(int code);
    }

    /**
     * A non-empty value marks a read or write request that is still waiting for its reply.
     */
    private String mUid;
    private String mBlockData;

    public RfCard(OnRfCardListener onRfCardListener) {
        this.mOnRfCardListener = onRfCardListener;
    }

    private SerialPortManager mSerialPortManager;
    public static final int CARD_NO_LABEL = 0x94;
    public static final int CARD_READ_SUCCESS = 0x59;
    public static final int CARD_READ_FAIL = 0x95;
    public static final int AMBIENT_NOISE_TOO_LARGE = 0x58;


    public static final int CARD_WRITE_SUCCESS = 0x68;
    public static final int CARD_WRITE_FAIL = 0x69;

    public static final int CARD_SET_AUTO_READ_UID_SUCCESS = 0x0C;


    /**
     * Opens the manager on the device at BAUD and feeds every received buffer, logged as hex, into
     * handleData. It then creates a new SendThread, sets it to resume and starts it; open calls
     * close first, which interrupts the thread being replaced.
     */
    private void setSerialPort(String device) {
        mSerialPortManager = SerialPortManagerFactory.create(TAG);
        mSerialPortManager.openSerialPort(new File(device), BAUD);
        mSerialPortManager.setOnSerialPortDataListener(new OnSerialPortDataListener() {
            @Override
            public void onDataReceived(byte[] bytes) {
                String receiverString = HexConverter.bytesToHex(bytes);
                Log.i(TAG, "setSerialPort: " + receiverString);
                handleData(receiverString);
            }

            @Override
            public void onDataSent(byte[] bytes) {

            }
        });
        this.mSendThread = new SendThread();
        mSendThread.setResume();
        mSendThread.start();
    }

    private SendThread mSendThread;

    /**
     * Walks the hex string two characters at a time looking for a header byte. After a header
     * comes a length byte N, and a command is 4 + 2N characters: header, length and N payload
     * bytes. With length "05" it takes 14 characters and resumes scanning 14 characters later.
     * Each complete command is then checked and dispatched in turn.
     */
    private void handleData(String data) {
        List<String> receiverDataList = new ArrayList<>();
        if (data.startsWith("")) {
            char[] chars = data.toCharArray();
            for (int i = 0; i < chars.length; ) {
                // Reads characters in pairs, so the input is expected to have an even number of
                // characters.
                String hex = "" + chars[i] + chars[i + 1];
                if (hex.equals("")) {
                    if (i + 3 < chars.length) {
                        StringBuilder len = new StringBuilder();
                        len.append(chars[i + 2]);
                        len.append(chars[i + 3]);

                        int lenHex = HexConverter.hexToInt(len.toString());
                        // Only a command that fits completely is taken; otherwise the header is
                        // skipped and scanning goes on, so a truncated command at the end is
                        // dropped rather than kept for the next buffer.
                        if (i + 3 + lenHex * 2 < chars.length) {
                            int lengthIndex = i + 3;
                            receiverDataList.add(new String(chars, i, 3 + lenHex * 2 + 1));
                            Log.d(TAG, "get command: " + receiverDataList.get(receiverDataList.size() - 1));
                            // i now points at the start of the next command
                            i = lengthIndex + lenHex * 2 + 1;
                            continue;
                        }

                    }
                }
                i += 2;
            }
            for (String receiverData : receiverDataList) {
                // Commands shorter than 4 bytes are ignored.
                if (receiverData.length() < 8) continue;
                // Matching the auto-read acknowledgement sets openFlag and reports true, which
                // keeps the timeout in open from later reporting false. This match runs before the
                // checksum test below.
                if (receiverData.equals("")) {
                    mOnRfCardListener.feedback(CARD_SET_AUTO_READ_UID_SUCCESS);
                    openFlag = true;
                    if (mCheckPortListener != null) mCheckPortListener.result(true);
                }
                // Any command failing the checksum is skipped before its fields are read.
                boolean passXor = ChecksumUtil.verify(HexConverter.hexToBytes(receiverData), 1);
                Log.d(TAG, "checkXor: " + passXor);
                if (!passXor) continue;
                if (receiverData.length() <= 6) continue;
                // The operation code is the third byte (characters 4 and 5), after the header and
                // length.
                String operation = receiverData.substring(4, 6);
                if (operation.equals("03")) {

                    if (receiverData.length() > 10) {
                        // The card type is the next two bytes. Types 4400 and 4403 carry a 7-byte
                        // UID at characters 10 to 23, types 0400 and 0200 a 4-byte UID at 10 to
                        // 17, and any other type is ignored.
                        String cardType = receiverData.substring(6, 10);
                        if (cardType.equals("4400") || cardType.equals("4403")) {
                            // The strict comparison needs at least one more byte after the UID.
                            if (receiverData.length() > 24) {
                                String uid = receiverData.substring(10, 24);
                                if (mOnRfCardListener != null)
                                    mOnRfCardListener.readUid(uid);
                            }
                            continue;
                        }
                        if (cardType.equals("0400") || cardType.equals("0200")) {
                            if (receiverData.length() <= 18) continue;
                            String uid = receiverData.substring(10, 18);
                            if (mOnRfCardListener != null) {
                                mOnRfCardListener.readUid(uid);

                            }
                        }
                    }
                } else if (operation.equals("04")) {
                    // The block is 16 bytes, 32 hex characters at index 6 to 37, so the command
                    // must be longer than 38 characters.
                    if (receiverData.length() > 38) {
                        String bagData = receiverData.substring(6, 38);
                        // Delivered only while a request is pending; clearing mUid afterwards
                        // makes later copies of the reply do nothing.
                        if (mOnRfCardListener != null && !TextUtils.isEmpty(mUid)) {


                            mOnRfCardListener.readBlockData(bagData);
                            mOnRfCardListener.feedback(CARD_READ_SUCCESS);

                            mUid = "";
                        }

                    }
                } else if (operation.equals("")) {
                    if (mOnRfCardListener != null && !TextUtils.isEmpty(mUid)) {

                        mOnRfCardListener.feedback(CARD_READ_FAIL);

                        mUid = "";
                    }
                } else if (operation.equals("05")) {
                    if (mOnRfCardListener != null && !TextUtils.isEmpty(mUid)) {

                        mOnRfCardListener.feedback(CARD_WRITE_SUCCESS);

                        mUid = "";
                    }
                } else if (operation.equals("")) {
                    if (mOnRfCardListener != null && !TextUtils.isEmpty(mUid)) {

                        mOnRfCardListener.feedback(CARD_WRITE_FAIL);

                        mUid = "";
                    }

                }

            }

        }
    }

    private final int BAUD = 19200;

    private String CRC16_X25(byte[] bytes) {

        int poly = 0x8408;
        int wCRCin = 0xffff;
        for (byte aData : bytes) {
            wCRCin ^= (aData & 0x00ff);
            for (int i = 0; i < 8; i++) {
                if ((wCRCin & 0x0001) != 0) {
                    wCRCin = wCRCin >> 1;
                    wCRCin ^= poly;
                } else {
                    wCRCin = wCRCin >> 1;
                }
            }
        }
        wCRCin = wCRCin ^ 0x0000;
        String hexString = Integer.toHexString(wCRCin);
        if (hexString.length() > 3) {
            String bit9_16 = hexString.substring(0, 2);
            String bit1_8 = hexString.substring(2, 4);
            return (bit1_8 + bit9_16);
        }
        return "";
    }

    private boolean openFlag = false;
    private CheckPortListener mCheckPortListener;

    /**
     * Closes any earlier state, then probes the device through SerialPortUtil at BAUD. A 3000 ms
     * timeout reports false unless handleData has set openFlag first, and the probe command is
     * sent 200 ms after the port starts. The Handler is created on the calling thread, which needs
     * a Looper.
     */
    public void open(String device, CheckPortListener listener) {
        close();
        openFlag = false;
        mCheckPortListener = listener;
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
        serialPortUtil.setBaudrate(BAUD);
        handler.postDelayed(checkRunnable, 3000L);
        try {
            serialPortUtil.startSerialPort(SerialPortUtil.READ_SLEEP_MODE, 200L);
            handler.postDelayed(() -> {
                String dataHex = "";
                serialPortUtil.sendData(dataHex);
                Log.d(TAG, "send: 0000030C000F");
            }, 200);
        } catch (SecurityException e) {
            e.printStackTrace();
            handler.removeCallbacks(checkRunnable);
            if (listener != null) listener.result(false);
        }
        // Runs even when the probe start failed. No result callback is set on SerialPortUtil here,
        // so the acknowledgement reaches handleData only through this manager's listener.
        setSerialPort(device);
    }

    /**
     * Returns at once if setSerialPort never ran. Interrupting SendThread ends its loop, because
     * run returns on InterruptedException.
     */
    public void close() {
        if (mSerialPortManager == null) return;
        if (this.mSendThread != null) mSendThread.interrupt();
        mSerialPortManager.closeSerialPort();
        try {
            SerialPortUtil.getInstance().closeSerialPort();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty uid sends nothing. Setting mUid first lets the reply's handler report the result.
     * The command is sent only when the manager exists.
     */
    public void readUidBlock(String uid) {

        if (TextUtils.isEmpty(uid)) return;

        this.mUid = uid;
        StringBuilder builder = new StringBuilder();
        builder.append("");
        byte[] bytes = HexConverter.hexToBytes(builder.toString());


        String checkNumHex = ChecksumUtil.checksumHex(ConvertUtils.hexString2Bytes(builder.toString()));
        if (!TextUtils.isEmpty(checkNumHex)) {
            builder.append(checkNumHex);

            Log.d(TAG, "send read command: " + builder.toString());
            if (mSerialPortManager != null) {
                suspendSendThread(builder.toString());
            }
        } else {
            readUidBlock(uid);
        }
    }


    /**
     * Sets the suspend flag so SendThread waits, then sends the command from a new thread after
     * 500 ms; with no SendThread the command is sent at once on the caller's thread.
     */
    private void suspendSendThread(final String command) {
        if (mSendThread != null) {
            mSendThread.setSuspendFlag();
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mSerialPortManager.sendBytes(HexConverter.hexToBytes(command));
            }).start();
        } else {
            mSerialPortManager.sendBytes(HexConverter.hexToBytes(command));

        }
    }

    /**
     * The data is appended as given, so the caller must pass it as hex; a reply with operation 05
     * is reported as CARD_WRITE_SUCCESS.
     */
    public void writeUidBlock(String uid, String data) {

        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(data)) return;

        this.mUid = uid;
        this.mBlockData = data;


        StringBuilder builder = new StringBuilder();

        builder.append("");
        //写入一块模式 1B
        builder.append("01");
        //写入密码 6B
        builder.append("FFFFFFFFFFFF");
        //写入数据
        builder.append(data);
        String checkNumHex = ChecksumUtil.checksumHex(HexConverter.hexToBytes(builder.toString()));
        if (!TextUtils.isEmpty(checkNumHex)) {
            builder.append(checkNumHex);

            Log.d(TAG, "send write command: " + builder.toString());
            if (mSerialPortManager != null) {
                suspendSendThread(builder.toString());
            }
        } else {
            writeUidBlock(uid, data);
        }
    }

    /**
     * Loops until interrupted: while suspendFlag is true it waits on its own monitor, otherwise it
     * sleeps 50 ms per pass. An interrupt during either wait ends the thread.
     */
    public class SendThread extends Thread {
        public boolean suspendFlag = true;

        private SendThread() {}

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                synchronized (this) {
                    while (suspendFlag) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // close() ends the thread.
                            return;
                        }
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * Needs no notify, since it only makes the loop wait on its next pass.
         */
        public void setSuspendFlag() {
            this.suspendFlag = true;
        }

        /**
         * Synchronized because notify must hold this object's monitor, or it throws
         * IllegalMonitorStateException.
         */
        public synchronized void setResume() {
            this.suspendFlag = false;
            notify();
        }
    }
}
