/*
 * Drives a serial-port weighing scale: openScale opens the port, takes its streams, reads the
 * scale ID and, for device type 1, sends an auto-read command. After that, a background ReadThread
 * either reassembles a reply after a send flagged as a command, sends a protocol-switch command
 * once, or calls parseFrame. parseFrame reads an SOH/STX…ETX/EOT frame, checks its XOR checksum,
 * decodes weight, status bits and an optional extended block, and hands a WeightData to the
 * ScaleListener. sendFrame sets the thread's pendingSend on each send, and parseScaleId and
 * parseTareFrame share accumBuffer and bufferLength to join split replies. Stream-based methods
 * return early until openScale has run, and after close.
 */
package norlavio;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AclasScale extends SerialPort {

    /**
     * Callbacks used by this class: OnDataReceive once per checksum-valid frame, and OnReadTare
     * only with true after a complete reply. OnError gets -1 or -2 from checkDevice, -3 from a
     * failed write in sendFrame, and -4 or -2 from parseFrame after repeated empty passes.
     */
    public interface ScaleListener{
        void OnDataReceive(WeightData data);
        void OnReadTare(float tare, boolean bSuccess);
        void OnError(int errCode);
    }

    static {
        // Runs at class initialisation, so the library is loaded before any of the native methods
        // below can be called.
        System.loadLibrary("AclasArmPos");
    }
    /**
     * getPreTareData builds the bytes for requestPreTare, getReadWeightData for requestWeight, and
     * parseTareDate decodes the tare from a reassembled reply given its full frame length.
     */
    public final native byte[] getPreTareData(int tareValue);
    public final native byte[] getReadWeightData();
    public final native float parseTareDate(byte[] inBuf,int iPos);

    /**
     * checkDevice decrements this on each failed check, and error reporting starts once it drops
     * below zero; parseFrame and the error path reset it to maxRetryCount.
     */
    public int retryCounter = 50;
    public int maxRetryCount = 50;
    public boolean checkPassed = false;
    /**
     * Set to 14 or 34 by the constructor, and once by parseFrame from the first valid extended
     * block, guarded by frameLenSet.
     */
    public int frameLength=30;
    public boolean frameLenSet = false;
    public int deviceType = 0;
    /**
     * When false, ReadThread sets it and sends cmdAutoProtocol a single time; the constructor sets
     * it for device type 1, so only other types receive that command.
     */
    public boolean useAltProtocol = false;
    /**
     * sendAutoRead sends cmdAutoRead only when deviceType equals this value.
     */
    public static int defaultDeviceType = 1;

    /**
     * enableAck and disableAck send these single bytes, and checkDevice sends aclasTag followed by
     * checkSequence.
     */
    public final byte[] cmdAckOn = new byte[]{(byte)0xFE};
    public final byte[] cmdAckOff = new byte[]{(byte)0xFD};
    public final byte[] aclasTag = new byte[]{0x41,0x43,0x4C,0x41,0x53};//"ACLAS";
    public final byte[] checkSequence = new byte[]{0x03, 0x05, 0x01, 0x04, 0x0C, 0x04, 0x03, 0x04, 0x01, 0x04};
    public final byte[] cmdAutoProtocol = new byte[]{0x3C,0x50,0x42,0x3E,0x09};
    public enum ACLAS_SCALE_PROTOCOL_TYPE{//定义指令集
        scale_protocol_angel,
        scale_protocol_ftp,
        scale_protocol_autoupload
    }
      /**
       * Set by openScale and cleared by close; readBytes, readResponse, sendFrame and parseFrame
       * all stop early when these are null.
       */
      public InputStream inStream = null;
      public OutputStream outStream = null;
      public ScaleListener listener = null;
      public String scaleId = "";
      /**
       * While true, checkDevice never reports an error through the listener.
       */
      public boolean checkDone = false;
      /**
       * Set once parseFrame has reported a run of empty passes; a checksum-valid frame clears it,
       * so the error is raised once per outage.
       */
      public boolean disconnected = false;
      public int nullReadCount = 0;
      /**
       * Volatile because callers write it through sendFrame/setPending while ReadThread reads it
       * on each pass of its loop.
       */
      public volatile boolean pendingSend = false;


    public volatile boolean running = false;
    public String  unit = "KG";
    /**
     * readBytes splits this into 10 ms steps: the default 50 allows 5 negative read results, and
     * each read that returns data restores the count.
     */
    public int readTimeoutMs = 50; // 串口读取超时时间

    /**
     * Returns null for a null or empty array and encodes at most 64 bytes, each as two lowercase
     * hex digits and a space; for example {0x0A, 0xFF} with length 2 gives "0a ff ".
     */
    public static String bytesToHex(byte[] bArray, int length) {
        StringBuilder sb = new StringBuilder("");
        if(bArray == null || bArray.length <= 0)
            return null;
        int max = length > 64 ? 64 : length;
        for (int i = 0; i < max; i++) {
            int v = bArray[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                sb.append(0);
            }
            sb.append(hv);
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * These static pass-throughs take the owning instance, and the inner ReadThread reaches the
     * outer state through them.
     */
    public static byte[] readRawData(AclasScale scale){
        return scale.readResponse();
    }

    public static boolean isAltProtocol(AclasScale scale){
        return scale.useAltProtocol;
    }

    public static void setAltProtocol(AclasScale scale, boolean bVal){
        scale.useAltProtocol = bVal;
    }

    public static void requestAutoProtocol(AclasScale scale){
        scale.sendAutoProtocol();
    }

    public static int parseLength(AclasScale scale, byte[] accumBuffer,int bufferLength){
        return scale.computeFrameLength(accumBuffer,bufferLength);
    }

    public static float parseTare(AclasScale scale, byte[] accumBuffer,int iFrameLen){
        return scale.parseTareDate(accumBuffer,iFrameLen);
    }

    public static ScaleListener getListener(AclasScale scale){
        return scale.listener;
    }

      /**
       * The local protocol type does not affect the instance. Type 0 uses frameLength 14, type 1
       * uses 34 and starts with useAltProtocol already set, and any other type keeps the field
       * defaults of 30 and false.
       */
      public AclasScale(File device, int iDeviceType, ScaleListener listener){
          super(device,9600,2048);
          ACLAS_SCALE_PROTOCOL_TYPE protocolType = ACLAS_SCALE_PROTOCOL_TYPE.scale_protocol_autoupload;
          this.listener = listener;
          deviceType = iDeviceType;
          hasData = false;
              if(iDeviceType == 0) {
                  frameLength = 14;
                  checkPassed = false;
              }
              else if(iDeviceType == 1) {
                  frameLength = 34;
                  checkPassed = false;
                  useAltProtocol = true;
              }
    }

    /**
     * Snapshot built by parseFrame for each delivered frame; fields are copied from the instance
     * fields, so values missing from the current frame carry over from earlier ones.
     */
    public class WeightData{
        public int unitCode  = 0;
        public float    weight = 0.0f;
        public String unit = "kg";
        public boolean holdFlag = false;
        public double   grossWeight = 0.0;
        public double   tareWeight = 0.0;
        public KeyInfo keyInfo = new KeyInfo();
        public boolean overload = false;
        public boolean tare = false;
        public boolean stillFlag = false;
        public boolean zeroFlag = false;
        public int pieceCount=0;
        public int priceValue=0;
        public int totalValue=0;
    }

    public class KeyInfo{
        public int keyIndex = -1;
        public String keyName = "";
    };

    /**
     * Reads four bytes big-endian through readUnsigned; narrowing the double result to int caps
     * values above Integer.MAX_VALUE at that maximum.
     */
    public final int readInt(byte[] buffer,int iStart)
    {
        return readUnsigned(buffer,iStart,4) ;

    }

    // 大端无符号整数
    public final int readUnsigned(byte[] buffer,int iStart,int iLen)
    {
        // Sums each byte times 256 raised to its remaining positions, so bytes 01 2C with iLen 2
        // give 1*256 + 44 = 300; if the range passes the buffer end, the result is 0.
        double iRet = 0.0;
        if(iStart+iLen<=buffer.length )
        {
            int iPos =0;
            for(int i=iStart;i<iStart+iLen;i++)
            {
                iRet +=  (buffer[i] &0xFF) * Math.pow(256, iLen - 1 - iPos);
                iPos++;
            }
        }
        return (int)iRet;
    }

    public final double readDecimal(byte[] buffer,int iStart,int iLen)
    {
        // Always reads four bytes at iStart, and iLen sets the number of decimal places: bytes 00
        // 00 04 D2 (1234) with iLen 3 give 1.234.
        int iRet=readInt(buffer,iStart);
        return iRet*Math.pow(10,iLen*-1);
    }

    public final float parseWeight(byte[] inBuf)//将字节数组中的数字位转换成float，并解析其后的单位
    {
        // The sign starts negative and turns positive only when byte 1 is '+'; parseFrame has
        // already reduced byte 1 to '+' or '-'.
        float fRet = -1;
        if(inBuf[1]==0x2B)
            fRet=1;
        // iStart is the first digit, and iLen counts every digit, dot or comma from there on;
        // commas become dots in cTmp. For S+001.250kg this gives iStart 2, iLen 7, value 1.25 and
        // unit "kg".
        int iLen=0;
        int iStart = -1;
        char []cTmp=new char[inBuf.length];
        for(int i=0;i<inBuf.length;i++)
        {
            cTmp[i]=(char )inBuf[i];
            if((inBuf[i]<0x30 || inBuf[i]>0x39)&& inBuf[i]!=0x2E&&inBuf[i]!=0x2C)
                //如果这个字节不是数字,小数点,逗号
            {
                continue;

            }
            if(inBuf[i]==0x2C)
                cTmp[i]=0x2E;
            else  if(iStart==-1&&( inBuf[i]>=0x30 && inBuf[i]<=0x39))
                iStart=i;

            if(iStart!=-1)
                iLen++;

        }

        // With no digit at all, nothing is parsed and the result is just the sign, 1 or -1; a
        // failed conversion also leaves that sign and logs the bytes.
        if(iStart!=-1&&cTmp.length>=iStart + iLen )
        {

            String strWeight=String.valueOf(cTmp,iStart,iLen);
            try
            {
                fRet*=Float.valueOf(strWeight);//将读到的数字提取出来转换成float
            } catch(Exception e)
            {
                Log.e("AclasCheckScaleSdk","parseWeight error  iStart:"+iStart+" iLen:"+iLen+" strWeight:"+strWeight+" "+e.toString()+" inLen:"+inBuf.length+" data:"+bytesToHex(inBuf,inBuf.length));
            }
            //解析单位
            int iL = inBuf.length - iStart - iLen;//单位字节数量
            // Everything after the number becomes the unit field that parseFrame copies into
            // WeightData.
            unit = String.valueOf(cTmp, iStart + iLen, iL);
        }
        else
        {
            Log.e("AclasCheckScaleSdk","error cTmp len:"+inBuf.length+" iStart:"+iStart+" iLen:"+iLen);
        }
        return fRet;
    }

      public final boolean checkDevice()
      {
          // sendBytes reports true whatever sendFrame did, so the first call sets checkPassed and
          // later calls go straight to returning true.
          if(!checkPassed)
          {
              if(sendBytes(aclasTag)&&sendBytes(checkSequence))
              {
                  checkPassed = true;
                  Log.d("AclasCheckScaleSdk","Aclas check success!");
              }
              else
                  checkPassed = false;

          }

          // retryCounter is post-decremented, so the error fires only after it has gone below
          // zero: -1 if any data has been read, -2 if none; the counter is then refilled.
          if(!checkDone && !checkPassed && listener!=null && retryCounter-- < 0)
          {
              listener.OnError(hasData? -1 : -2); // -1: data was received, -2: no data
              retryCounter = maxRetryCount;
          }
          if(checkPassed || retryCounter>0)
              return true;
          return false;
      }

      public final boolean sendBytes(byte[] sendbuf)
      {
          sendFrame(sendbuf,false);
          return true;
      }

    /**
     * Needs at least 12 bytes and takes the payload length from bytes 10 and 11: a length of 8
     * gives 8 + 13 + 2 = 23, a length of 0 gives 13, and a shorter buffer gives -1.
     */
    public final int computeFrameLength(byte[] bData,int iTotalLen){
        // determine the full frame len
        if(11 < iTotalLen){
            int iZipLen = (bData[10]<<8) + bData[11];
            return iZipLen + 13 + (iZipLen > 0 ? 2 : 0);
        }
        return -1;
    }

    /**
     * cmdAutoRead is sent by sendAutoRead; the two read-ID commands are chosen by deviceType in
     * sendReadIdCmd.
     */
    public final byte[] cmdAutoRead = new byte[]{0x77,(byte)0xF9,0x00,0x00,0x04,0x00,0x00,0x00,0x00,(byte)0x8C};
      public final byte[] cmdReadIdScale0 = new byte[]{(byte)0xAB,0x00,0x00,0x00,0x00,(byte)0x91,0x1B,0x00,0x00,0x00,0x00,0x00,0x57};
    public final byte[] cmdReadIdScale1 = new byte[]{0x44,0x11,0x00,0x00,0x00,0x00,(byte)0xEF,0x55,(byte)0xF9,0x01,(byte)0xF8,0x04,(byte)0xB5};
    /**
     * readingId is set when the ID command goes out and cleared by readScaleId; idRequested keeps
     * readScaleId from sending the command again.
     */
    public boolean readingId = false;
    public boolean idRequested = false;

    public final void setScaleId(String strId){
        scaleId = strId;
    }
    public final void sendReadIdCmd(){

        // Sends with bFlagCmd false, so a running ReadThread leaves reply mode; the 50 ms sleep
        // runs before readScaleId starts reading.
        readingId = true;
        try {
            if (deviceType == 0) {
                sendFrame(cmdReadIdScale0, false);
            }
            else {
                sendFrame(cmdReadIdScale1, false);
            }
            Thread.sleep(50);
        }
        catch (Exception e){
            e.printStackTrace();
        }
        Log.d("AclasCheckScaleSdk","send cmd to read id:");
    }

    public final void sendAutoRead(){
        if(deviceType == defaultDeviceType)
            sendFrame(cmdAutoRead,false);
    }

    public final void sendAutoProtocol(){
          sendFrame(cmdAutoProtocol,false);
          Log.d("AclasCheckScaleSdk","send cmd to auto Protocol");

    }
      public final String findScaleId(byte[] readin, int inLen, byte[] cmdId){
        String strReceive = "";

        // Checks every offset up to inLen minus the marker length and does not stop at the first
        // match, so the last full match sets the result; input under 13 bytes gives "".
        if(readin.length >=13){

            for(int i=0;i<inLen-cmdId.length;i++) {
                boolean bSame = true;

                for (int j = 0; j < cmdId.length; j++) {
                    if (readin[i + j] != cmdId[j]) {
                        bSame = false;
                        break;
                    }
                }
                // proc the element
                if (bSame) {
                    if (deviceType == 0) {
                        // For type 0 the text length comes from byte 11 of the buffer and the text
                        // starts 13 bytes after the match, with two further bytes needed;
                        // parseScaleId passes a buffer that starts at the marker.
                        int iFullLen = readin[11];
                        if (iFullLen > 0 && inLen >= i + 13 + iFullLen + 2) {// sure the full data
                            byte[] textVal = new byte[iFullLen];
                            for (int k = 0; k < iFullLen; k++) {
                                textVal[k] = readin[i + 13 + k];
                            }
                            try {
                                strReceive = new String(textVal, "UTF-8");
                            } catch (Exception e) {
                                Log.e("AclasCheckScaleSdk", "getOpData:" + e.toString());
                            }
                        }
                    } else if (inLen >= i + 9) {
                        // For other types the ID is the four bytes right after the five-byte
                        // marker, read big-endian: 00 00 30 39 gives "12345".
                        byte[] bValue = new byte[4];
                        System.arraycopy(readin, i + 5, bValue, 0, 4);
                        int id = readInt(bValue, 0);
                        strReceive = String.valueOf(id);
                    }
                }
            }
        }
        return strReceive;
    }

      /**
       * recvBuffer receives each parseFrame read of up to 100 bytes; frameData holds the payload
       * of the last accepted frame, or null.
       */
      public byte[] recvBuffer = new byte[100];
      public byte[] frameData = null;

      /**
       * The latest decoded values; parseFrame updates only what the current frame contains, so the
       * rest carry over into later WeightData.
       */
      public int unitCode = -1;
      public float weight = 0.0f;
      public boolean holdFlag = false;
      public double grossWeight = 0.0;
      public double tareWeight = 0.0;
      public int keyIndex = -1;
      public boolean overloadFlag = false;
      public boolean tareFlag = false;
      public boolean zeroFlag = false;
      public boolean stillFlag = false;
      public int pieceCount=0;
      public int priceValue=0;
      public int totalValue=0;
      public boolean hasData = false;
      /**
       * Indexed by the key byte of the extended block; parseFrame names a key only when its index
       * is non-negative, not 127 and inside this table.
       */
      public final  String[] keyNames =new String[]{"KEY_Num0",
              "KEY_Num1","KEY_Num2","KEY_Num3","KEY_Num4",
              "KEY_Num5","KEY_Num6","KEY_Num7",
              "KEY_Num8","KEY_Num9","KEY_Num00","KEY_Dot",
              "KEY_Add","KEY_PriceLock","KEY_Change","KEY_MC",
              "KEY_PLU","KEY_OnOff","KEY_PLUSET","KEY_SUM","KEY_SUB",
              "KEY_Tare","KEY_Zero","KEY_Clear","KEY_BATV",
              "KEY_M0_To_M5","KEY_MC","KEY_---","KEY_---","KEY_---","KEY_---","KEY_---","KEY_---","KEY_---",
              "KEY_PLU01","KEY_PLU02","KEY_PLU03","KEY_PLU04","KEY_PLU05","KEY_PLU06","KEY_PLU07","KEY_PLU08","KEY_PLU09","KEY_PLU10",
              "KEY_PLU11","KEY_PLU12","KEY_PLU13","KEY_PLU14","KEY_PLU15","KEY_PLU16","KEY_PLU17","KEY_PLU18","KEY_PLU19","KEY_PLU20",
              "KEY_PLU21","KEY_PLU22","KEY_PLU23","KEY_PLU24","KEY_PLU25","KEY_PLU26","KEY_PLU27","KEY_PLU28","KEY_PLU29","KEY_PLU30",
              "KEY_PLU31","KEY_PLU32","KEY_PLU33","KEY_PLU34","KEY_PLU35","KEY_PLU36","KEY_PLU37","KEY_PLU38","KEY_PLU39","KEY_PLU40",
              "KEY_PLU41","KEY_PLU42","KEY_PLU43","KEY_PLU44","KEY_PLU45","KEY_PLU46","KEY_PLU47","KEY_PLU48","KEY_PLU49","KEY_PLU50",
              "KEY_PLU51","KEY_PLU52","KEY_PLU53","KEY_PLU54","KEY_PLU55","KEY_PLU56","KEY_PLU57","KEY_PLU58","KEY_PLU59","KEY_PLU60",
              "KEY_PLU61","KEY_PLU62","KEY_PLU63","KEY_PLU64","KEY_PLU65","KEY_M0","KEY_M1","KEY_M2","KEY_M3","KEY_M4","KEY_M5",
              "KEY_---","KEY_---","KEY_---","KEY_---",
              "KEY_PLU66","KEY_PLU67","KEY_PLU68","KEY_PLU69","KEY_PLU70"};
      public ReadThread readThread = null;
      /**
       * -1 means no reply header has been found; parseScaleId and parseTareFrame share this and
       * accumBuffer, and setPending resets it.
       */
      public int bufferLength = -1;
      public byte[] accumBuffer = new byte[64]; // 智能电子秤协议会拆包，需要缓存上一次的数据
      public final void readScaleId(){
        if(!idRequested) {
            idRequested = true;
            sendReadIdCmd();
        }
        // The loop body runs once. A found ID breaks with monitor at 0; otherwise the next check
        // leaves it at -1 and the ID becomes "ReadID Error". With readingId false on entry,
        // nothing is read and the ID is set to "ReadID Error".
        int monitor = 1;
        while(monitor-->0) {
            if(readingId) {
                byte[] bResp = readResponse();
                if (bResp != null) {
                    String strId = parseScaleId(bResp);
                    if (!strId.isEmpty()) {
                        setScaleId(strId);
                        readingId = false;
                        idRequested = true;
                        break;
                    }
                }
            }
        }
        if(monitor < 0) {
            readingId = false;
            idRequested = true;
            Log.e("AclasCheckScaleSdk", "read id failed");
            setScaleId("ReadID Error");
        }
        sendAutoRead();
      }
    /**
     * Device type 0 replies can arrive split across reads. accumBuffer keeps the partial frame
     * between calls, and bufferLength -1 means no header has been found yet. Only the first 64
     * bytes from the header are kept, the size of accumBuffer. Returns "" until a complete frame
     * is held.
     */
    public final String parseScaleId(byte[] readBuf){
        // Type 0 replies are joined across calls in accumBuffer; other types are searched in the
        // current read only.
        if(deviceType == 0){
            int iReadLen = readBuf.length;
            if(bufferLength == -1){// new frame
                // find the head
                for(int i=0;i<iReadLen-6; i++) {
                    if(readBuf[i] == (byte)0xAB&&readBuf[i+1] == 0x00&&readBuf[i+2] == 0x00&&readBuf[i+3] == 0x00&&readBuf[i+4] == 0x00&&readBuf[i+5] == (byte)0x91&&readBuf[i+6] == 0x1B){
                        Arrays.fill(accumBuffer, (byte) 0);
                        bufferLength = 0;
                        int iCopy = Math.min(iReadLen - i, accumBuffer.length);
                        System.arraycopy(readBuf, i, accumBuffer, 0, iCopy);
                        bufferLength += iCopy;
                        break;
                    }
                }
            }
            else{
                // Appends at most the space left in the 64-byte buffer; extra bytes are dropped.
                int iCopy = Math.min(iReadLen, accumBuffer.length - bufferLength);
                System.arraycopy(readBuf, 0,accumBuffer,bufferLength,iCopy);
                bufferLength += iCopy;
            }
            // The frame length comes from header bytes 10 and 11, and the ID is parsed only once
            // that many bytes are held.
            int iFullLen = computeFrameLength(accumBuffer,bufferLength);
            if(iFullLen > 0 && bufferLength >= iFullLen) {
                byte[] cmdId = new byte[]{(byte)0xAB,0x00,0x00,0x00,0x00,(byte)0x91,0x1B};//AB 00 00 00 00 91 1B
                return findScaleId(accumBuffer,bufferLength,cmdId);
            }
        }
        else{
            byte[] cmdId = new byte[]{0x55,(byte)0xF9,0x01,(byte)0xF8,0x04};
            int iReadLen = readBuf.length;
            return findScaleId(readBuf,iReadLen,cmdId);
        }
        return "";
    }
      //---------------------------------------------------

      public byte[] readBuffer = new byte[256];      // 最大每次收取256个字节
      public int lastReadLength = 0;                 // 最后一次read数据的长度

      public final int readBytes(byte[] dst,int iLen,int iTimeoutMs,boolean bCheckFrame)
      {
          // Returns -1 without a stream, -2 after an IOException has closed the port, otherwise
          // the bytes read, or the last read result when nothing arrived.
          if(inStream == null){
              return -1;
          }
          int iCntFrame = 10;
          int iTimeOutMx = iTimeoutMs / iCntFrame;
          int iCnt = iTimeOutMx;
          int iRet = -1;
          int iRead = 0;

          try {
              while (true) {
                  // Reads into the rest of dst. The loop ends when iLen bytes are in, when
                  // bCheckFrame is set and containsFrame sees a whole frame, or when the
                  // negative-read count runs out.
                  iRet = inStream.read(dst,iRead, iLen - iRead);
                  if (iRet > 0){
                      iCnt = iTimeOutMx;
                      iRead += iRet;
                      if (iRead >= iLen){
                          break;
                      }
                      else if(bCheckFrame && containsFrame(dst,iRead))
                          break;
                  }
                  else if (iRet < 0){
                      iCnt--;
                  }
                  try {
                      Thread.sleep(iCntFrame);
                  } catch (InterruptedException e) {
                      e.printStackTrace();
                  }
                  if (iCnt <= 0)
                      break;
              }
          }catch (IOException ioe){
              ioe.printStackTrace();
              // close clears the streams, so later reads return -1 until openScale runs again.
              close();
              return -2; // disconnected
          }
          if(iRead>0)
              iRet = iRead;
          return iRet;
      }


      /**
       * Sent by readFullWeight, which looks for the reply marker 55 38 00 00 02.
       */
      public final byte[] cmdReadFullWeight = new byte[]{0x44, 0x11, 0x00, 0x00, 0x00, 0x00, (byte) 0xEF, 0x55, 0x38, 0x00, 0x00, 0x02, 0x71};//read total weight
      public String getScaleId() {
          return scaleId;
      }

      public void openScale() {
          // The port must be open before the streams are taken, and readScaleId needs inStream
          // set.
          super.openPort();
          inStream = super.getInputStream();
          outStream = super.getOutputStream();
          readScaleId();
    }

    @Override
    public void close() {
        super.close();
        // Nulling the streams makes the stream-based methods return early instead of using a
        // closed port.
        inStream = null;
        outStream = null;
    }

    public byte[] parseFrame(){
          // Returns null without streams, and also when checkDevice fails.
          if(outStream == null || inStream == null)
              return null;
          // check if this device is a aclas device
          if(!checkDevice())
          {
              Log.e("AclasCheckScaleSdk","CheckAclasFlag error");
              return null;
          }

          // Each pass that gets past the check refills the retry budget.
          retryCounter = maxRetryCount; // Look like is aclas device, keep monitoring
          frameData = null;
          // Stops early when containsFrame finds a whole frame, so one pass usually takes a single
          // frame.
          lastReadLength = readBytes(recvBuffer,100,readTimeoutMs,true);
          if(lastReadLength>0) {
              hasData = true;
              int iCntReadIndex = 0;
              int iCntBCC = 0;
              int iEtxPos = 0;
              // Reads of 12 bytes or fewer are not parsed, and like empty reads they count toward
              // the disconnect error below.
              if (lastReadLength > 12) {
                  // A header is SOH STX followed by 'S', 'U' or 'F'; the last header before the
                  // first ETX EOT that follows a header is used.
                  for (int i = 0; i < lastReadLength - 1; i++) {
                      if (recvBuffer[i] == 0x01 && recvBuffer[i + 1] == 0x02) {//如果读取的这个字节和下一个字节分别是SOH,STX，则该帧为包头
                          if (i + 2 < lastReadLength && (recvBuffer[i + 2] == 0x53 || recvBuffer[i + 2] == 0x55 || recvBuffer[i + 2] == 0x46)) {
                              iCntReadIndex = 1;//将iCntReadIndex设为1，表示状态为 包头
                              iCntBCC = i;
                          }
                      }
                      if (recvBuffer[i] == 0x03 && recvBuffer[i + 1] == 0x04 && iCntReadIndex == 1) {//如果读取的这个字节和下一个字节分别是ETX，EOT，并且状态iCntReadIndex为包头，则该帧为包尾
                          iEtxPos = i;
                          iCntReadIndex = 2;//将iCntReadIndex设为2，表示状态为包尾
                          break;
                      }
                  }
                  if (iCntReadIndex == 2)//如果状态为包尾
                  {
                      // The checksum is the XOR of the payload from the type byte up to the byte
                      // before the checksum, which sits just before ETX. With SOH at 0 and ETX at
                      // 14, the payload is bytes 2 to 12 (11 bytes) and byte 13 is compared.
                      byte bccCode = recvBuffer[iCntBCC + 2];//包头后两个字节的值
                      int iFullLen = iEtxPos - iCntBCC - 3;//取出中间值的长度，即为剔除包头包尾后的值
                      frameData = new byte[iFullLen];//创建长度为中间值的字节数组
                      for (int i = 0; i < iFullLen; i++) {
                          frameData[i] = recvBuffer[iCntBCC + i + 2];//将这一帧信息从包头后两个字节开始的值赋给frameData
                          if (i > 0) {
                              bccCode ^= recvBuffer[iCntBCC + i + 2];//将bccCode与这一帧信息中循环值依次异或
                          }
                      }
                      // A mismatch returns before the empty-pass counting, so bad frames do not
                      // add to nullReadCount.
                      if (bccCode != recvBuffer[iEtxPos - 1]) {
                          Log.e("AclasCheckScaleSdk", "BCC error, it's " + Integer.toHexString(recvBuffer[iEtxPos - 1]) + "should be " + Integer.toHexString(bccCode));
                          return null;
                      }
                      nullReadCount = 0;
                      disconnected = false;
                      // Any sign byte other than '-' becomes '+', which is the only sign
                      // parseWeight treats as positive.
                      if (frameData[1] == 0x2D) {//第二个字节为符号，负号保持不变
                          frameData[1] = 0x2D;//保持0x2D不变
                      } else {
                          frameData[1] = 0x2B;//否则改为正号0x2B
                      }
                      // The header check allows only 'U', 'S' or 'F' here. 'F' sets unitCode -1
                      // and swaps the payload for a fixed byte string, and no flags, extended
                      // block or weight are decoded for it.
                      switch (frameData[0]) {
                          case 'U':
                              frameData[0] = 'U';
                              unitCode = 0;
                              break;
                          case 'S':
                              frameData[0] = 'S';
                              unitCode = 1;
                              break;
                          case 'F':   //说明重量有问题
                              unitCode = -1;
                              byte[] erroBuf = new byte[]{0x57, 0x65, 0x69, 0x67, 0x68, 0x74, 0x20, 0x45, 0x72, 0x72, 0x6F, 0x72};
                              frameData = erroBuf;
                              break;
                      }
                      if (unitCode != -1) {
                          int iLen = lastReadLength;//lastReadLength是read数据的长度
                          // The status byte follows ETX EOT. Bit 0x04 is hold, 0x10 zero, 0x20
                          // tare, 0x80 overload; stillFlag is true when bit 0x40 is clear.
                          if (iLen > iEtxPos + 2) {
                              holdFlag = (recvBuffer[iEtxPos + 2] & 0x04) > 0 ? true : false;
                              zeroFlag = (recvBuffer[iEtxPos + 2] & 0x10) > 0 ? true : false;
                              tareFlag = (recvBuffer[iEtxPos + 2] & 0x20) > 0 ? true : false;
                              stillFlag = ((recvBuffer[iEtxPos + 2] & 0x40) > 0) ? false : true;
                              overloadFlag = (recvBuffer[iEtxPos + 2] & 0x80) != 0 ? true : false;
                          }

                          // The optional block starts with 0x12 three bytes after ETX. Its length
                          // byte minus one is the payload size, the next byte gives gross decimals
                          // in the high nibble and tare decimals in the low, and 0x13 must follow
                          // the payload. A length byte of 0x10 gives 15 payload bytes.
                          if (iLen > iEtxPos + 12) {
                              int iStrPos = iEtxPos + 3;
                              if (recvBuffer[iStrPos] == 0x12) {
                                  int iSubLen = recvBuffer[iStrPos + 1] - 1;
                                  int iSubLenA = recvBuffer[iStrPos + 2] / 16;
                                  int iSubLenB = recvBuffer[iStrPos + 2] & 0x0F;
                                  int iEndPos = iStrPos + 1 + 1 + iSubLen + 1 + 1;
                                  if (iSubLen > 4 && iEndPos < iLen && recvBuffer[iEndPos] == 0x13) {
                                      if(!frameLenSet) {
                                          frameLenSet = true;
                                          frameLength = iSubLen + 15 + 4;
                                          Log.d("AclasCheckScaleSdk", "iWholeLen:" + frameLength);
                                      }
                                      // Payload layout: gross in bytes 0-3, tare in 4-7, key in 8;
                                      // with 15 or more bytes, two-byte pieces, total and price
                                      // fields at 9, 11 and 13.
                                      byte[] bNewData = new byte[iSubLen];
                                      System.arraycopy(recvBuffer, iStrPos + 1 + 2, bNewData, 0, iSubLen);
                                      grossWeight = readDecimal(bNewData, 0, iSubLenA);
                                      tareWeight = readDecimal(bNewData, 4, iSubLenB);
                                      if (iSubLen >= 9) {
                                          if (bNewData[8] != (byte) 0xFF)//如果第9个字节不等于0xFF，则将该字节的值与0x7F(即0111 1111)相与后赋给keyIndex
                                              keyIndex = (byte) (bNewData[8] & 0x7F);
                                          else
                                              keyIndex = 0xFF;
                                      }
                                      if (iSubLen >= 15) {
                                          pieceCount = readUnsigned(bNewData, 9, 2);
                                          totalValue = readUnsigned(bNewData, 11, 2);
                                          priceValue = readUnsigned(bNewData, 13, 2);
                                      }
                                  }
                              }
                          }
                      }
                      // Weight is parsed only for non-error frames; an 'F' frame sends the
                      // previous weight with unitCode -1.
                      if (listener != null) {
                          WeightData dataSend = new WeightData();
                          if (unitCode != -1)
                              weight = parseWeight(frameData);
                          dataSend.unitCode = unitCode;
                          dataSend.weight = weight;
                          dataSend.holdFlag = holdFlag;
                          dataSend.grossWeight = grossWeight;
                          dataSend.tareWeight = tareWeight;
                          dataSend.unit = unit;
                          dataSend.zeroFlag = zeroFlag;
                          dataSend.tare = tareFlag;
                          dataSend.overload = overloadFlag;
                          dataSend.stillFlag = stillFlag;
                          dataSend.pieceCount = pieceCount;
                          dataSend.priceValue = priceValue;
                          dataSend.totalValue = totalValue;
                          KeyInfo keyInfo = dataSend.keyInfo;
                          keyInfo.keyIndex = keyIndex;
                          // A key byte of 0xFF becomes index 255, beyond the table, so keyName
                          // stays ""; 127 or a negative index gives " ".
                          if (keyIndex >= 0 && keyIndex != 127) {
                              if (keyIndex < keyNames.length)
                                  keyInfo.keyName = keyNames[keyIndex];
                          } else {
                              keyInfo.keyName = " ";
                          }
                          listener.OnDataReceive(dataSend);
                      }
                  }
              }
          }else{
                 Log.d("AclasCheckScaleSdk","read null---------bFlagDisconnect:"+disconnected +" iCntNullSerial:"+nullReadCount);
                 // A failed read has closed the port: the disconnect is reported at once below,
                 // since later passes return before this count.
                 if (lastReadLength == -2) nullReadCount = 20;
          }

          try {
              Thread.sleep(5);
          } catch (InterruptedException e) {
              e.printStackTrace();
          }

          // Only passes without a frame add to the count; the 21st in a row reports -4 if data was
          // ever read, otherwise -2. Without a listener, disconnected stays false and the count
          // keeps growing.
          if(frameData == null&& !disconnected){
              nullReadCount++;
              if(nullReadCount>20){//nullReadCount是读取失败的次数
                  if(listener!=null) {
                      Log.e("AclasCheckScaleSdk", "data null:" + nullReadCount);
                      listener.OnError( hasData? -4 : -2);//hasData是判断是不是读到了数据
                      disconnected = true;
                  }
              }
          }
          return frameData;
    }
  public void enableAck(){
    // Both ack commands are sent only when checkDevice allows it.
    if(!checkDevice())
          return;
      sendFrame(cmdAckOn,false);
  }

  public void disableAck(){
      if(!checkDevice())
          return ;
      sendFrame(cmdAckOff,false);
  }

 /**
  * Inner thread that runs the polling loop on the outer scale's streams and state.
  */
 public class ReadThread extends Thread {

      public synchronized void setPending(boolean bval){
          // sendFrame calls this on every send, so a send with bFlagCmd false ends reply mode; a
          // true send allows about 21 loop passes and drops any partly joined reply.
          pendingSend = bval;
          nSendCmds = 20;//多少次读取不到结束
          bufferLength = -1;
      }

      public synchronized boolean isRunning() {
          return running;
      }

      @Override
      public synchronized void start() {
          // running is set before the thread starts, so the first check in run already sees true.
          running = true;
          super.start();
      }

      public synchronized void stopReading(){//停止循环
           // Clearing running lets the loop end after its current pass; join then waits for it,
           // including any read and the 20 ms sleep.
           running = false;
           try {
               this.join();
          }
           catch (Exception e){
                e.printStackTrace();
          }
      }
      public int nSendCmds = 20;

      /**
       * Reassembles a reply that starts with AB 00 00 00 00 across reads, using the shared
       * accumBuffer and bufferLength, which keep only its first 64 bytes. Once the computed length
       * is held, it reports the tare and leaves reply mode.
       */
      public final synchronized void parseTareFrame(byte[] readBuf){
          // The header search needs five bytes, so it stops four before the end; later calls
          // append without searching.
          int iReadLen = readBuf.length;

          if(bufferLength == -1){// new frame
              // find the head
              for(int i=0;i<iReadLen-4; i++) {
                  if(readBuf[i] == (byte)0xAB&&readBuf[i+1] == 0x00&&readBuf[i+2] == 0x00&&readBuf[i+3] == 0x00&&readBuf[i+4] == 0x00 ){
                      Arrays.fill(accumBuffer, (byte) 0);
                      bufferLength = 0;
                      int iCopy = Math.min(iReadLen - i, accumBuffer.length);
                      System.arraycopy(readBuf, i, accumBuffer, 0, iCopy);
                      bufferLength += iCopy;
                      break;
                  }
              }
          }
          else{
              int iCopy = Math.min(iReadLen, accumBuffer.length - bufferLength);
              System.arraycopy(readBuf, 0,accumBuffer,bufferLength,iCopy);
              bufferLength += iCopy;
          }
          // Uses the header length field; the reply is complete only once bufferLength reaches it.
          int iFullLen = parseLength(AclasScale.this,accumBuffer,bufferLength);
          if(iFullLen > 0 && bufferLength >= iFullLen) {
              // Leaving reply mode here lets the next loop pass go back to parseFrame.
              float fTare = parseTare(AclasScale.this,accumBuffer,iFullLen);
              pendingSend = false;
              if(getListener(AclasScale.this)!=null)
                  getListener(AclasScale.this).OnReadTare(fTare,true);
          }
      }

      @Override
      public void run()
      {
          while(running){
            // In reply mode nSendCmds is post-decremented: from 20, the 21st pass sees 0 and
            // clears pendingSend even if no complete reply arrived.
            if(pendingSend){
                byte[] readBuf = readRawData(AclasScale.this);
                if(readBuf!=null) {

                    parseTareFrame(readBuf);

                }
                if(nSendCmds--<=0)
                    pendingSend = false;
            }
            else if(!isAltProtocol(AclasScale.this)){
                // switch the scale to the auto upload protocol once
                setAltProtocol(AclasScale.this, true);
                requestAutoProtocol(AclasScale.this);
            }
            else
                parseFrame();

            try {
                  Thread.sleep(20);
              }
              catch (Exception e){
              }

          }
      }

  }

  public void startReader(){
      // stopReader drops the reference, so this builds a fresh thread after a stop; a Thread
      // object can only be started once.
      if(readThread == null)
          readThread = new ReadThread();
      if(!readThread.isAlive()){
          readThread.start();
      }
  }

  public void stopReader(){
      if(readThread!=null){
          readThread.stopReading();
          readThread = null;
      }
  }

  public void requestPreTare(int tareValue){
      if(!checkDevice())
          return;

      if(outStream == null)
          return;
      // Sent with bFlagCmd false, so the reader stays in normal frame mode.
      byte[] data = getPreTareData(tareValue);
      sendFrame(data,false);
 }

      public void requestWeight(){
          // Sent with bFlagCmd true, so ReadThread switches to joining the reply through
          // parseTareFrame and reports it with OnReadTare.
          byte[] bSend = getReadWeightData();
          sendFrame(bSend,true);
      }

  /**
   * 该函数会阻塞，需要在异步线程中调用
   * @return  读取到的数值，没有读到时返回-1
   */
  public int readFullWeight(){//读取总的重量
          int iRet = -1;
          boolean bContinueRead = false;
          // The reader is stopped first so its loop cannot consume the reply, and it is restarted
          // at the end only if it was running.
          if (readThread != null) {
              bContinueRead = readThread.isRunning();
              if (bContinueRead)
                  stopReader();
          }
          sendFrame(cmdReadFullWeight, false);
          byte[] data = new byte[100];
          int iReadLen = readBytes(data, 100, readTimeoutMs,false);
          if (iReadLen > 0) {
              // Stops seven bytes before the end so the two value bytes after the marker stay in
              // range; the last match wins, and 01 F4 after the marker gives 500.
              for (int j = 0; j < iReadLen - 7; j++) {
                  if (data[j] == 0x55 && data[j + 1] == 0x38 && data[j + 2] == 0 && data[j + 3] == 0 &&
                          data[j + 4] == 2) {
                      iRet = readUnsigned(data, j + 5, 2);//读取j+5~j+6字节
                  }
              }
          }
          Log.d("AclasCheckScaleSdk","getFullWeightAd:"+iReadLen+" data:"+ bytesToHex(data,iReadLen));
          if (bContinueRead)
              startReader();
          return iRet;
  }

      /**
       * Polls available() every 2 ms and stops after about 31 empty polls, when the total would
       * pass 256 bytes, or on an exception, which is logged. Returns null when nothing was read.
       */
      public final byte[] readResponse()//读取inStream中的数据
      {
          byte[] readbuf = null;
          int iPos = 0;
          // Data gathers in the shared readBuffer, and the caller gets a fresh copy of exactly the
          // bytes read.
          if (inStream != null) {
              int iTotal = 100;
              byte[] tmpBuf = new byte[256];
              int iCount = 0;
              while (true) {
                  try {
                      int iCntRead = inStream.available();
                      if (iCntRead > 0) {
                          if (iPos + iCntRead > 256) {
                              Log.e("AclasCheckScaleSdk", "readData: iPos+length>256");
                              break;
                          }

                          // The empty-poll count restarts whenever data arrives, so the stop comes
                          // only after about 31 empty polls in a row.
                          iCount = 0;
                          Arrays.fill(tmpBuf, (byte) 0);
                          iCntRead = inStream.read(tmpBuf, 0, iCntRead);
                          System.arraycopy(tmpBuf, 0, readBuffer, iPos, iCntRead);//将tmpBuf赋值到buffer中
                          iPos += iCntRead;
                          Log.d("AclasCheckScaleSdk", "readData len:" + iCntRead + " :" + bytesToHex(tmpBuf, iCntRead) + " total:" + iPos);
                      } else {
                          if (iCount++ > 30) {
                              break;
                          }
                          try {
                              Thread.sleep(2);
                          } catch (Exception ex) {

                          }
                      }
                  } catch (Exception e) {
                      e.printStackTrace();
                      break;
                  }
              }
          }
          else {
              Log.e("AclasCheckScaleSdk", "scale_InputStream null");
          }

          if(iPos > 0){
              readbuf = new byte[iPos];
              System.arraycopy(readBuffer, 0, readbuf, 0, iPos);
          }
          return readbuf;
    }


      public final void sendFrame(byte[] bSend,boolean bFlagCmd){
          if(bSend == null || outStream == null)
              return;
      // Every send sets ReadThread's reply mode to bFlagCmd, including sends from the reader
      // itself, such as the protocol-switch command.
      if(readThread!=null)
          readThread.setPending(bFlagCmd);

        try {
            // Waits 100 ms before each write; a write failure is reported as OnError(-3).
            Thread.sleep(100);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        if(bSend==null)
            return;
          try {
              outStream.write(bSend);
            Log.d("AclasCheckScaleSdk","data len:"+bSend.length+" :"+bytesToHex(bSend,bSend.length));
          }catch (IOException ex){
              if(listener!=null)
                  listener.OnError(-3);
              ex.printStackTrace();
          }
    }

  /**
   * True only after SOH STX and a later ETX EOT. Type 0 accepts any such end; type 1 also needs
   * 0x12 three bytes after ETX and 0x13 at 22, which matches a 15-byte block in parseFrame. Other
   * types never pass.
   */
  public boolean  containsFrame(byte[] inbuild, int iLen){
      boolean bFlagStart = false;
      boolean bFlagEnd = false;
      boolean bFlagEnd2 = false;
      for(int i=0;i < (iLen-1);i++)
      {
          if(inbuild[i] == 0x01&&inbuild[i+1] == 0x02  )
              bFlagStart = true;

          if(bFlagStart&&inbuild[i] == 0x03&&inbuild[i+1] == 0x04 )
          {
              bFlagEnd = true;
              // For type 1 the scan goes on past an end that does not fit, so a later ETX EOT in
              // the same read can still complete the check.
              if(deviceType == 1 && i < iLen - 22) {
                  if (inbuild[i + 3] == 0x12 && inbuild[i + 22] == 0x13)
                      bFlagEnd2 = true;
              }else if(deviceType == 0){
                  bFlagEnd2 = true;
                  break;
              }
          }
      }

      return bFlagStart&&bFlagEnd&&bFlagEnd2;
  }
}
