/*
 * Wraps a serial card reader (CardReader) so callers can read ID cards, Mifare blocks and bank
 * card numbers, with each result pushed to one OnReadListener rather than returned. Each read
 * method fills fixed-size buffers through ComApi, formats the filled bytes as lowercase hex, and
 * returns the device status code, where 0 means success. connect opens the port and close releases
 * it. startAutoRead polls repeatedly on the caller's Handler until removeAutoRead stops it.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.content.Context;
import android.os.Handler;

import com.zennetra.wbintelligenthardwaresdk.model.IDCardInfo;

import cardreader.device.serial.port.CardReader;
import idreader.sdk.card.protocol.DeviceInfo;

public class IDCardReader {

    /**
     * Device wrapper created in the constructor; every public method delegates to it.
     */
    public CardReader ComApi = null;
    private final OnReadListener mOnReadListener;
    /**
     * Set only by startAutoRead; the polling loop reads both this and mSleepTime on each pass.
     */
    private Handler mHandler;
    private long mSleepTime;

    /**
     * One polling pass: it tries the Mifare path or the ID card path, reports to the listener,
     * then schedules itself again.
     */
    private final Runnable autoRead=new Runnable() {
        @Override
        public void run() {
            // A nonzero result from checkStatus(200) selects the Mifare card request; zero selects
            // an ID card read.
            if (ComApi.checkStatus(200) != 0){
                byte[] pSNR = new byte[4];
                byte[] pTagType = new byte[2];
                int Eor = ComApi.requestCard((byte) 0, pSNR, pTagType);
                if (Eor == 0) {
                    String pSNRStr = "";
                    String pTagTypeStr = "";
                    // Bytes are taken from last to first, so a serial of {0x01,0x02,0x03,0x04}
                    // becomes "04 03 02 01 ", with a trailing space.
                    for (int i = 0; i < pSNR.length; i++) {
                        pSNRStr = pSNRStr + String.format("%02x ", pSNR[3 - i]);
                    }
                    for (int i = 0; i < pTagType.length; i++) {
                        pTagTypeStr = pTagTypeStr + String.format("%02x ", pTagType[i]);
                    }
                    if (mOnReadListener != null){
                        mOnReadListener.autoRead(0,pSNRStr,pTagTypeStr);
                    }
                }else {
                    if (mOnReadListener != null){
                        mOnReadListener.autoRead(1,"","");
                    }
                }
            }else {
                DeviceInfo info = new DeviceInfo();
                // Failure on this path is reported as autoRead type 1, the same as a failed Mifare
                // request.
                if (ComApi.readIdCard(info, 1000) == 0){
                    if (mOnReadListener != null){
                        mOnReadListener.readIDCard(new IDCardInfo(info));
                    }
                }else {
                    if (mOnReadListener != null){
                        mOnReadListener.autoRead(1,"","");
                    }
                }
            }
            // The pass reschedules after every outcome, so the loop runs until removeAutoRead
            // removes it.
            mHandler.postDelayed(this,mSleepTime);
        }
    };

    /**
     * The port is not opened here; connect must be called before any device call.
     */
    public IDCardReader(Context context, String name, OnReadListener listener){
        if (ComApi == null){
            ComApi = new CardReader(context,name);
        }
        mOnReadListener=listener;
    }

    private int setSleepTime(long sleeptime){
        return ComApi.checkStatus(sleeptime);
    }
    /**
     * Parses comma-separated hex, such as "0a,1b,2c,3d", into b. It returns -1 if the part count
     * differs from b.length, leaving b untouched, or if a part is not hex. The cast keeps only the
     * low byte, so "1ff" stores 0xff.
     */
    private int String2byte(byte[] b, String StrBuf)
    {
        String[] parts = StrBuf.split(",");

        int Len = parts.length;
        if (Len != b.length) return -1;
        for (int i = 0; i < Len; i++)
        {
            try
            {
                int Itmp = Integer.valueOf(parts[i],16);
                b[i] = (byte)Itmp ;
            }
            catch (NumberFormatException  e)
            {
                e.printStackTrace();
                return -1;
            }
        }
        return Len;
    }

    /**
     * On a successful open, setSleepTime passes 1000 to checkStatus, and that call's result is
     * dropped; the open result is returned.
     */
    public int connect(String port, int baud){
        int code = ComApi.open(port,baud, 0);
        if (code ==0){
            setSleepTime(1000);
        }
        return code;
    }

    public int close(){
        return ComApi.close();
    }

    public int unpack(byte[] wltdata,byte[] bmpBuf, String filepath){
        return ComApi.convertWltToBmp(wltdata, bmpBuf, filepath);
    }
    /**
     * Blocking read with 2300 as the wait argument; the listener is called only on success, and
     * the code is returned either way.
     */
    public int readIdCard(){
        DeviceInfo info = new DeviceInfo();
        int code = ComApi.readIdCard(info,2300);
        if (code ==0){
            if (mOnReadListener != null){
                mOnReadListener.readIDCard(new IDCardInfo(info));
            }
        }
        return code;
    }
    /**
     * Returns -1 for a malformed key (six parts), -2 for a malformed serial (four parts),
     * otherwise the device code.
     */
    public int readM1(byte nMode,byte  nBlock,String KEY, String StrSNR)
    {
        byte[] pSNR = new byte[4];
        byte[] KeyBuff = new byte[6];
        byte[] ReadBuff = new byte[16];

        if (String2byte(KeyBuff, KEY) == -1) return -1;
        if (String2byte(pSNR, StrSNR) == -1) return -2;
        int Eor = ComApi.readMifareBlock(nMode, pSNR, nBlock, KeyBuff, ReadBuff);
        if (Eor == 0){
            String pSNRStr = "";
            String ReadBuffStr = "";
            // Unlike the polling loop, the serial is printed in the order it was given, not
            // reversed.
            for (byte aPSNR : pSNR) {
                pSNRStr = pSNRStr + String.format("%02x ", aPSNR);
            }
            for (byte aReadBuff : ReadBuff) {
                ReadBuffStr = ReadBuffStr + String.format("%02x ", aReadBuff);
            }
            if (mOnReadListener != null){
                mOnReadListener.readM1(pSNRStr,ReadBuffStr);
            }
        }
        return Eor;
    }

    /**
     * Adds -3 for write data that does not parse into exactly 16 parts; nothing is sent unless all
     * three parse.
     */
    public int writeM1(byte nMode,byte  nBlock,String KEY, String StrSNR ,String WriteBuf)
    {
        byte[] pSNR = new byte[4];
        byte[] KeyBuff = new byte[6];
        byte[] WriteBuff = new byte[16];

        if (String2byte(KeyBuff, KEY) == -1) return -1;
        if (String2byte(pSNR, StrSNR) == -1) return -2;
        if (String2byte(WriteBuff, WriteBuf) == -1) return -3;
        return ComApi.writeMifareBlock(nMode, pSNR, nBlock, KeyBuff, WriteBuff);
    }
    public int readBankCard(){
        byte[] FisCardID = new byte[64];
        byte[] LifeEndData = new byte[6];
        byte[] FisCardIDLen = new byte[1];
        int Eor = ComApi.readFisCardInfo(FisCardID, LifeEndData, FisCardIDLen);
        if (Eor == 0) {
            String idStr = "";
            String lifeDataStr = "";
            // A space follows each odd index, so bytes 0x62,0x28,0x4f give "6228 4f".
            for (int i = 0; i < FisCardIDLen[0]; i++) {
                if (i % 2 > 0){
                    idStr = idStr + String.format("%02x ", FisCardID[i]);
                }else {
                    idStr = idStr + String.format("%02x", FisCardID[i]);
                }
            }
            // Removes every lowercase 'f' digit, so "6228 4f" becomes "6228 4".
            idStr = idStr.replaceAll("f","");
            // Only the first 3 of the 6 date bytes are formatted.
            for (int i = 0; i < 3; i++) {
                lifeDataStr = lifeDataStr + String.format("%02x ", LifeEndData[i]);
            }
            if (mOnReadListener != null){
                mOnReadListener.readBank(idStr,lifeDataStr);
            }
        }
        return Eor;
    }

    /**
     * Posts the first pass at once; all later passes, and so all device calls in the loop, run on
     * this handler's thread.
     */
    public void startAutoRead(Handler handler, long sleepTime){
        this.mHandler=handler;
        this.mSleepTime=sleepTime;
        handler.post(autoRead);
    }
    public void removeAutoRead(){
        // Nothing to remove before startAutoRead, which sets mHandler.
        if (mHandler != null) mHandler.removeCallbacks(autoRead);
    }

    /**
     * Callbacks run on the thread that made the device call: the caller's for the direct reads,
     * the handler's for the polling loop.
     */
    public interface OnReadListener{
        void autoRead(int type, String cardNo, String cardType);//0--m1(cardNo:卡号；cardType:类型),1--读取失败
        void readM1(String cardNo, String blockData);
        void readIDCard(IDCardInfo idCardInfo);
        void readBank(String id,String lifedate);
    }
}
