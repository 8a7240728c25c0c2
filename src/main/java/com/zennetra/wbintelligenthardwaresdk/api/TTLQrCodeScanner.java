/*
 * Reads lines of text from one serial port and passes each to a single listener. The callback
 * appends each chunk's hex to mLastStr. Once a chunk ends with 0D0A, the buffer is split on that
 * marker, each non-empty piece is turned back into characters for the listener, and the buffer is
 * emptied.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;

import sdk.hardware.serial.util.HexConverter;
import serial.helper.port.util.SerialHelper;

public class TTLQrCodeScanner {
    private final String TAG = TTLQrCodeScanner.class.getSimpleName();
    private final int BAR_CODE_READER_BAUD=9600;
    private ScannerListener mScannerListener;
    private SerialHelper mSerialHelper;
    public interface ScannerListener {
        void scanResult(String barcode);

        void failed(String reason);
    }


    public TTLQrCodeScanner() {
    }

    private String mLastStr="";
    /**
     * Example: chunks 3132 and then 330D0A build 3132330D0A, which splits to 313233 and reaches
     * the listener as 123.
     */
    private void handleData(String strData) {

        if (mScannerListener != null) {
            String[] datas = strData.split("0D0A");
            if(datas!=null){
                for(String str:datas){
                    if(str.length()>0)
                        mScannerListener.scanResult(asciiToString(HexConverter.hexToBytes(str)));
                }
            }

        }
    }

    public static String asciiToString(byte[] b) {
        StringBuffer sbu = new StringBuffer();
        for (byte value : b) {
            sbu.append((char) value);
        }
        return sbu.toString();
    }


    public void openTTLQrCodeScanner(String port,ScannerListener listener,int baudRate) {
        closeTTLQrCodeScanner();

        mSerialHelper = new SerialHelper(port, baudRate) {

            @Override
            public void onDataReceived(ComBean ComRecData) {
                String receiveStr=HexConverter.bytesToHex(ComRecData.bRec).toUpperCase();
                mLastStr +=receiveStr;
                // Only the newest chunk is checked for the terminator, so a chunk that has text
                // after 0D0A stays buffered until a later chunk ends with 0D0A.
                if(receiveStr.endsWith("0D0A")){
                    handleData(mLastStr);
                    mLastStr="";
                }
            }
        };
        mSerialHelper.setrDelay(500);
        mScannerListener=listener;
        mSerialHelper.open();
    }

    //波特率9600
    public void openTTLQrCodeScanner(String port,ScannerListener listener) {

        openTTLQrCodeScanner(port,listener,BAR_CODE_READER_BAUD);
    }


    public void closeTTLQrCodeScanner() {
        if (mSerialHelper != null) {
            mSerialHelper.stopSend();
            mSerialHelper.close();
        }
        // Clearing here keeps a partial line from a closed session out of the next one.
        mLastStr = "";
    }
}
