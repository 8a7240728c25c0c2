/*
 * Reads card data over two serial links and passes checked payloads to the registered listeners.
 * openScanner first closes any earlier session. It then opens a SerialPortHelper on a fixed port,
 * starting its listening 500 ms later, and opens a SerialHelper on the given port whose callback
 * builds up hex text in str. A buffer beginning 55AA is split into a payload and a trailing XOR
 * byte, and only a payload that matches its XOR byte reaches the listeners, in the order they were
 * added.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Handler;
import android.util.Log;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import sdk.hardware.serial.util.HexConverter;
import serial.helper.port.util.SerialHelper;
import serialport.api.config.core.SerialPortConfig;
import serialport.api.config.core.SerialPortHelper;

public class RfidCardScanner {
    private final String TAG = RfidCardScanner.class.getSimpleName();
    private final int BAR_CODE_READER_BAUD=9600;
    private SerialHelper mSerialHelper;

    /**
     * Duplicates are kept, so a listener added twice is called twice, and each removal drops one
     * occurrence.
     */
    private List<ScannerListener> mScannerListenerList = new ArrayList<>();

    public interface ScannerListener {
        void scanResult(String barcode);

        void failed(String reason);
    }

    private void openSerialPort() {
        SerialPortConfig config = new SerialPortConfig();
        config.flowControl=0;

        config.port="/dev/ttyS5";
        config.baudRate=9600;
        config.dataBits=8;
        config.parity='N';
        config.stopBits=1;


        serialPortHelper = new SerialPortHelper(16);

        serialPortHelper.setConfig(config);
        serialPortHelper.open();
    }
    private SerialPortHelper serialPortHelper;
    public String str="";
    /**
     * Expects a whole frame as hex: 55AA, then the payload, then one check byte. Example:
     * 55AA010203 gives payload 0102 and check 03; 01 XOR 02 is 03, so listeners get 0102. Frames
     * of six or fewer hex characters hold no payload and are ignored.
     */
    private void handleData(String strData) {
        if (strData.length() <= 6) {
            return;
        }
        String data = strData.substring(4, strData.length() - 2);
        String sum = strData.substring(strData.length() - 2);
        if (checkSum(data, sum)) {
            if (mScannerListenerList != null) {
                for (ScannerListener listener : mScannerListenerList) {
                    listener.scanResult(data);
                }
            }
        }
    }

    /**
     * XORs the payload two hex digits at a time and compares the result with the first byte of
     * code. The payload length is even because it is made of whole bytes.
     */
    private boolean checkSum(String strData, String code) {
        int checkSum = 0;
        for (int j = 0; j < strData.length(); j += 2) {
            int result = Integer.parseInt(strData.substring(j, j + 2), 16);

            checkSum ^= result;
        }
        int code8 = Integer.parseInt(code.substring(0, 2), 16);
        if (checkSum == code8) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Casts each byte to char, so only values 0 to 127 come out as ASCII; negative bytes become
     * chars from U+FF80 up.
     */
    public static String asciiToString(byte[] b) {
        StringBuffer sbu = new StringBuffer();
        for (byte value : b) {
            sbu.append((char) value);
        }
        return sbu.toString();
    }

    public RfidCardScanner() {
    }

    public void openScanner(String port) {
        // Uses rDelay 50 and the 9600 default baud rate.
        openScanner(port, 50);
    }

    public void openScanner(String port, int rDelay, int baudRate) {
        closeScanner();
        openSerialPort();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                serialPortHelper.startListening();
            }
        }, 500);

        mSerialHelper = new SerialHelper(port, baudRate) {

            @Override
            public void onDataReceived(ComBean ComRecData) {
                // Chunks are appended until they are parsed. The buffer is cleared after every
                // chunk unless it is exactly 55, so a header split after its first byte joins the
                // next chunk.
                str = str +HexConverter.bytesToHex(ComRecData.bRec).toUpperCase();

                Log.d(TAG, "onDataReceived: "+str);
                if(str.startsWith("55AA")){
                    handleData(str);
                }

                if(!Objects.equals(str, "55"))
                    str="";

            }
        };
        mSerialHelper.setrDelay(rDelay);
        mSerialHelper.open();
    }

    public void openScanner(String port, int rDelay) {
        openScanner(port, rDelay, BAR_CODE_READER_BAUD);
    }


    public void closeScanner() {
        if (mSerialHelper != null) {
            mSerialHelper.stopSend();
            mSerialHelper.close();
        }
        if (serialPortHelper != null) serialPortHelper.close();
    }

    public void addScannerListener(ScannerListener listener) {
        mScannerListenerList.add(listener);
    }

    public void removeScannerListener(ScannerListener listener) {
        mScannerListenerList.remove(listener);
    }
}
