/*
 * Drives a serial device through one static SerialHelper at 19200 baud: received bytes become
 * upper-case hex for handleData, which reads a reboot count from matching frames and passes it to
 * each registered Listener. open closes any earlier helper before creating one, and feed and
 * queryRebootCount write through that helper, so open must run first.
 */
package com.t507.feature.watchdog;

import android.util.Log;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;

import java.util.ArrayList;
import java.util.List;

import sdk.hardware.serial.util.HexConverter;
import serial.helper.port.util.SerialHelper;

public class WatchDog941 {

    private static final int BAR_CODE_READER_BAUD = 19200;
    private static final String TAG = WatchDog941.class.getSimpleName();
    private static SerialHelper mSerialHelper;
    private static List<Listener> mScannerListenerList = new ArrayList<>();

    public static void open() {
        close();
        mSerialHelper = new SerialHelper("", BAR_CODE_READER_BAUD) {

            @Override
            public void onDataReceived(ComBean ComRecData) {
                // Two hex digits per byte, so handleData's offsets count digits: digit 8 starts
                // byte 4.
                String data = HexConverter.bytesToHex(ComRecData.bRec).toUpperCase();
                Log.d(TAG, "onDataReceived: " + data);
                if (data.startsWith("")) {
                    handleData(data);
                }
            }
        };
        mSerialHelper.open();
    }

    public static void close() {
        if (mSerialHelper != null) {
            mSerialHelper.stopSend();
            mSerialHelper.close();
        }
    }

    /**
     * A listener added twice is called twice, and remove drops only one copy.
     */
    public static void addScannerListener(Listener listener) {
        mScannerListenerList.add(listener);
    }

    public static void removeScannerListener(Listener listener) {
        mScannerListenerList.remove(listener);
    }


    public static void feed() {
        Log.d(TAG, "feed");
        mSerialHelper.send(new byte[]{});
    }


    public static void queryRebootCount() {
        Log.d(TAG, "queryRebootCount");
        mSerialHelper.send(new byte[]{});
    }

    // Reads the reboot count, sent as a little-endian hex value, from a response frame
    private static void handleData(String data) {

        // Needs 12 bytes, since the count sits in digits 20 to 23.
        if(data.length()<24)
            return;

        String msg = data.substring(8, 20);

        if (msg.equals("")) {
            if (mScannerListenerList != null) {
                // Low byte first: digits "0A01" become "010A", giving 266.
                int count = Integer.parseInt( data.substring(22,24)+ data.substring(20,22), 16);
                for (Listener listener : mScannerListenerList) {
                    listener.onRebootCount(count);
                }
            }
        }


    }
    /**
     * Sums front's bytes, two hex digits each, and compares the total with checkStr's first two
     * bytes read low byte first: front "0102" sums to 3, and "0300" reads as 3, so it returns
     * true.
     */
    private boolean checkSum(String front,String checkStr){
        int checkStrSum = 0;
        for (int i=0;i<front.length();i+=2) {
            checkStrSum += Integer.parseInt(front.substring(i,i+2),16);
        }

        String checkSum = checkStr.substring(2,4)+checkStr.substring(0,2);
        if(checkStrSum == Integer.parseInt(checkSum,16)) {
            return true;
        }else {
            return false;
        }


    }
    public interface Listener {
        void onRebootCount(int count);

    }

        /**
         * Bytes above 0x7F are negative, so the cast turns them into chars from U+FF80 up.
         */
        public static String asciiToString(byte[] value)
        {
            StringBuffer sbu = new StringBuffer();
            for(int i=0; i<value.length; i++){
                sbu.append((char) value[i]);
            }
            return sbu.toString();
        }
}
