/*
 * Reads card identifiers from an NFC module on a 19200-baud serial port and reports them through
 * an OnReadResult callback. openNFCReader installs a SerialPortHelper whose receive callback turns
 * each buffer into uppercase hex, trims its first byte and hands it to handleData, which checks
 * the XOR byte and the length before cutting out the UID. setReadMode chooses whether the UID
 * stays hex or becomes a decimal string. checkDeviceConnect opens a separate probe port and
 * reports true when a reply arrives before a Handler timeout, or false when the timeout fires
 * first. sendHexData and closeNFCReader use mSerialHelper without a null check, so openNFCReader
 * must run first.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Handler;
import android.text.TextUtils;

import com.zennetra.wbintelligenthardwaresdk.interf.CheckPortListener;
import com.zennetra.wbintelligenthardwaresdk.model.ComBean;

import java.io.IOException;

import sdk.hardware.serial.util.HexConverter;
import sdk.hardware.serial.util.SerialPortHelper;

public class NFCReader {
    private static final int NFC_BAUD = 19200;
    /**
     * Null until openNFCReader runs, and replaced on each later call.
     */
    public SerialPortHelper mSerialHelper;
    public static final int READ_HEX_MODE = 1001;
    public static final int READ_STRING_MODE = 1002;
    /**
     * Hex mode is the default and passes the UID on as hex digits; string mode turns it into a
     * decimal number.
     */
    private int mReadMode = READ_HEX_MODE;

    private OnReadResult mOnReadResult;
    private CheckPortListener mCheckPortListener;


    public interface OnReadResult {
        void read(String uid);

        void failed(String error);
    }

    public NFCReader(OnReadResult onReadResult) {
        this.mOnReadResult = onReadResult;
    }

    /**
     * Expects a hex frame whose first byte is a length, whose second is an operation code and
     * third a card type, and whose last byte is the XOR of all earlier bytes. Frames that fail the
     * check or are too short are dropped with no callback. A valid frame with any operation other
     * than 03 is reported through failed.
     */
    private void handleData(String s) {
        if (!xorCheck(s)) return;
        // 18 hex characters is 9 bytes, the shortest frame that is parsed.
        if (s.length() < 18) return;
        // The length counts hex characters of the UID, not bytes: "08" gives 8, so the frame needs
        // at least 17 characters and the UID is the 8 characters at index 8 to 15.
        int len = Integer.parseInt(s.substring(0, 2), 16);
        if (s.length() < len + 9) return;
        String substring = s.substring(2, 4);
        if (substring.equals("03")) {
            //寻卡类型
            String type = s.substring(4, 6);
            String uid = "";
            // Only the listed type codes yield a UID; any other type leaves uid empty, and read is
            // still called with that empty string.
            switch (type) {
                case "01":
                case "02":
                case "04":
                case "09":
                case "44":
                case "90":
                    uid = s.substring(8, 8 + len);
                    break;
            }
            if (mReadMode == READ_STRING_MODE && !uid.isEmpty()) {
                // For example "1A2B3C4D" becomes "439041101". A UID above 0x7FFFFFFFFFFFFFFF
                // throws NumberFormatException.
                uid = "" + Long.parseLong(uid, 16);

            }
            //卡片类型
            s.startsWith("02", 12);
            mOnReadResult.read(uid);
        } else {
            mOnReadResult.failed("find card error");
        }
    }

    /**
     * XORs every byte except the last and compares the result with the last byte, so "010203"
     * passes because 01 ^ 02 = 03, and a lone "00" passes. A string with an odd number of
     * characters makes the final substring throw StringIndexOutOfBoundsException.
     */
    private boolean xorCheck(String s) {
        if (TextUtils.isEmpty(s)) return false;
        int num = 0;
        for (int i = 0; i < s.length(); ) {
            int pos = i;
            int value = Integer.parseInt(s.substring(pos, pos + 2), 16);
            if (pos + 2 < s.length()) {
                num = num ^ value;
                i += 2;
            } else {
                return num == value;
            }
        }
        return false;
    }

    public void openNFCReader(String device) {
        // Closes any earlier helper first, so the reader owns only one port at a time.
        if (mSerialHelper != null) closeNFCReader();
        mSerialHelper = new SerialPortHelper(device, NFC_BAUD) {
            @Override
            public void onDataReceived(ComBean ComRecData) {
                String s = HexConverter.bytesToHex(ComRecData.bRec).toUpperCase();
                if (mOnReadResult != null) {
                    if (TextUtils.equals(s, ""))
                        return;
                    if (s.startsWith("")) {
                        // When the prefix matches, the first byte (two hex characters) is cut off,
                        // so handleData sees the frame starting at its length byte.
                        s = s.substring(2);
                    }
                    handleData(s);
                }
            }
        };
        try {
            mSerialHelper.open();
        } catch (IOException e) {
            e.printStackTrace();
            // An open failure is reported through failed rather than thrown.
            if (mOnReadResult != null) mOnReadResult.failed("open port error");
        }
    }

    public void setReadMode(boolean readHex) {
        this.mReadMode = (readHex ? READ_HEX_MODE : READ_STRING_MODE);
    }

    /**
     * Shared between the probe callback and checkRunnable; the callback sets it on a reply so that
     * a timeout firing later does nothing.
     */
    private boolean openFlag = false;

    private SerialPortHelper checkSerialHelper;
    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (!openFlag) {
                if (mCheckPortListener != null) {
                    mCheckPortListener.result(false);
                }
                try {
                    checkSerialHelper.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Each call replaces checkSerialHelper and the listener. The Handler is created on the calling
     * thread, which must have a Looper. The timeout is posted before the port opens so that an
     * open error can cancel it and report false just once.
     */
    public void checkDeviceConnect(String device, long delay, CheckPortListener listener) {
        Handler handler = new Handler();
        openFlag = false;
        mCheckPortListener = listener;
        checkSerialHelper = new SerialPortHelper(device, NFC_BAUD) {
            @Override
            public void onDataReceived(ComBean ComRecData) {
                String s = HexConverter.bytesToHex(ComRecData.bRec);
                if (s.endsWith("")) {
                    if (listener != null) {
                        // Only runs when listener is non-null; with a null listener openFlag stays
                        // false, and the timeout still fires and closes the probe port.
                        openFlag = true;
                        listener.result(true);
                        // Cancels the pending timeout so the listener is not also given false.
                        handler.removeCallbacks(checkRunnable);
                        try {
                            checkSerialHelper.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        handler.postDelayed(checkRunnable, delay);
        try {
            checkSerialHelper.open();
            checkSerialHelper.sendHex("");
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            handler.removeCallbacks(checkRunnable);
            if (mCheckPortListener != null) mCheckPortListener.result(false);
        }
    }

    public void checkDeviceConnect(String device, CheckPortListener listener) {
        // The default timeout is 3000 ms.
        checkDeviceConnect(device, 3000L, listener);
    }

    public void sendHexData(String text) {
        this.mSerialHelper.sendHex(text);
    }

    public void closeNFCReader() {
        this.mSerialHelper.stopSend();
        this.mSerialHelper.close();
    }
}
