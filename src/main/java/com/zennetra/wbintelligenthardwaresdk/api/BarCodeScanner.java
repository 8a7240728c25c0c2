/*
 * Reads framed barcode data from a serial port through a SerialHelper, by default at 115200 baud
 * with a 50 read delay. Each received chunk becomes an uppercase hex string, and only chunks
 * starting with 02 and ending with 03 reach handleData. handleData reads a little-endian length,
 * cuts out the payload, checks a 16-bit byte sum, and passes the payload as text to every
 * listener. Frames that are too short are reported through failed, but a checksum mismatch is
 * dropped without notifying anyone.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;

import java.util.ArrayList;
import java.util.List;

import sdk.hardware.serial.util.HexConverter;
import serial.helper.port.util.SerialHelper;

public class BarCodeScanner {
    private final String TAG = BarCodeScanner.class.getSimpleName();

    private final int BAR_CODE_READER_BAUD = 115200;

    private SerialHelper mSerialHelper;

    private List<ScannerListener> mScannerListenerList = new ArrayList<>();

    /**
     * The frame as hex text is STX, a 2-byte length sent low byte first, the payload, a 2-byte sum
     * sent low byte first, then ETX. For example, "020300414243C60003" gives a length of 3,
     * payload "414243", sum 0x41+0x42+0x43 = 0xC6, and delivers "ABC".
     */
    private void handleData(String source) {
        // if the length of this message its less than 6 the message its discard
        if (source.length() <= 6) {
            if (mScannerListenerList != null) {
                for (ScannerListener listener : mScannerListenerList) {
                    listener.failed("scan data error");
                }
            }
            return;
        }

        // The two length bytes are swapped back into big-endian order before parsing, so "0300"
        // becomes "0003" = 3.
        String dataSize = source.substring(4, 6) + source.substring(2, 4);
        // get the real size of the message which without stx etx checkSum
        int dataS = Integer.parseInt(dataSize, 16);
        // the length of this message must greater than others
        if (source.length() <= 2 * dataS + 10) {
            if (mScannerListenerList != null) {
                for (ScannerListener listener : mScannerListenerList) {
                    listener.failed("scan data error");
                }
            }
            return;
        }

        String data = source.substring(6, 2 * dataS + 6);

        // check the sum
        if (checkSum(source.substring(6, 2 * dataS + 6), source.substring(2 * dataS + 6, 2 * dataS + 10))) {
            // execute the callback function
            if (mScannerListenerList != null) {
                for (ScannerListener listener : mScannerListenerList) {
                    listener.scanResult(asciiToString(HexConverter.hexToBytes(data)));
                }
            }
        }
    }

    /**
     * The sum is compared in 16 bits, as the frame carries it.
     */
    private boolean checkSum(String fron, String behind) {
        // Adds each hex byte pair and keeps only the low 16 bits, so a sum above 0xFFFF wraps
        // around. The expected value is byte-swapped like the length field.
        int temp = 0x00;
        for (int i = 0; i < fron.length(); i = i + 2) {
            temp = temp + Integer.parseInt(fron.substring(i, i + 2), 16);
        }

        String checkStr = behind.substring(2, 4) + behind.substring(0, 2);
        if ((temp & 0xFFFF) == Integer.parseInt(checkStr, 16)) {
            return true;
        }else {
            return false;
        }
    }

    public static String asciiToString(byte[] value)
    {
        StringBuffer sbu = new StringBuffer();

             for (byte aValue : value) {
                 // Each byte is cast straight to a char, so bytes above 0x7F sign-extend to chars
                 // U+FF80 to U+FFFF.
                 sbu.append((char) aValue);

             }

        return sbu.toString();
    }

    public void openBarCodeScanner(String serial) {
        openBarCodeScanner(serial, 50);
    }

    public void openBarCodeScanner(String serial, int readDelay, int baudRate) {
        // Any earlier port is stopped and closed first, so reopening never leaves two helpers
        // reading.
        closeBarCodeScanner();

        mSerialHelper = new SerialHelper(serial, baudRate) {
            @Override
            public void onDataReceived(final ComBean ComRecData) {
                String s = HexConverter.bytesToHex(ComRecData.bRec).toUpperCase();
                // Chunks that do not begin and end with these markers are ignored, and listeners
                // are not told.
                if (s.startsWith("02") && s.endsWith("03")) {
                    handleData(s);
                }
            }
        };

        // The read delay is set before open so that it applies to the first reads.
        mSerialHelper.setrDelay(readDelay);
        mSerialHelper.open();
    }

    public void openBarCodeScanner(String serial, int readDelay) {
        openBarCodeScanner(serial, readDelay, BAR_CODE_READER_BAUD);
    }


    public void closeBarCodeScanner() {
        if (mSerialHelper != null) {
            mSerialHelper.stopSend();
            mSerialHelper.close();
        }
    }

    public void addScannerListener(ScannerListener listener) {
        mScannerListenerList.add(listener);
    }

    public void removeScannerListener(ScannerListener listener) {
        mScannerListenerList.remove(listener);
    }

    public interface ScannerListener {
        void scanResult(String code);

        void failed(String error);
    }
}
