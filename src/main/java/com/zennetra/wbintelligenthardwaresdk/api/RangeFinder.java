/*
 * Reads distances from a rangefinder on a 9600-baud serial port opened in the constructor and
 * passes each valid reading to OnReadResult.read. A frame needs more than three bytes and a fixed
 * header byte; bytes 1 and 2 form a big-endian distance, and byte 3 is compared with a value
 * computed from the first three. Open errors are only printed, so a bad device path simply gives
 * no callbacks. stopRead stops and closes the helper.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.util.Log;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;

import java.io.IOException;

import sdk.hardware.serial.util.HexConverter;
import sdk.hardware.serial.util.SerialPortHelper;

public class RangeFinder {


    public SerialPortHelper mSerialHelper;
    private static final String TAG = RangeFinder.class.getSimpleName();

    public RangeFinder(String device, OnReadResult onReadResult) {
        mSerialHelper = new SerialPortHelper(device, 9600) {
            @Override
            public void onDataReceived(ComBean ComRecData) {
                if (ComRecData.bRec.length > 3 &&
                        ComRecData.bRec[0] == HexConverter.hexToByte("")) {
                    int sum = Integer.parseInt(HexConverter.byteToHex(ComRecData.bRec[3]), 16);
                    int first = Integer.parseInt(HexConverter.byteToHex(ComRecData.bRec[0]), 16);
                    int sec = Integer.parseInt(HexConverter.byteToHex(ComRecData.bRec[1]), 16);
                    int third = Integer.parseInt(HexConverter.byteToHex(ComRecData.bRec[2]), 16);
                    // High byte times 256 plus low byte: 0x01, 0x2C gives 1 * 256 + 44 = 300.
                    int dis = (sec) * 256 + third;
                    Log.i(RangeFinder.TAG, HexConverter.bytesToHex(ComRecData.bRec) + "   data_H:" + sec + "   data_L:" + third + "  distance:" + dis);
                    int wh = (first) + sec + third & first;
                    // Readings whose computed value does not match byte 3 are dropped silently.
                    if (wh == sum) {
                        if (onReadResult != null) {
                            onReadResult.read(dis);
                        }
                    }
                }
            }
        };
        mSerialHelper.setrDelay(100);
        try {
            mSerialHelper.open();


        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
    }

    public void stopRead() {
        if (mSerialHelper != null) {
            mSerialHelper.stopSend();
            mSerialHelper.close();
        } else {
            Log.e(TAG, TAG + " is null");
        }
    }

    public interface OnReadResult {
        void read(int distance);
    }
}
