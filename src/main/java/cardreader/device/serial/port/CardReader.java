/*
 * Drives a card reader over an Android serial port: it opens the link, runs identity-card, Mifare
 * and chip-card command sequences, and turns reply bytes into strings and output arrays. Every
 * command travels as a frame of a five-byte header, a two-byte length, a payload and a closing XOR
 * byte. sendFrame and sendApdu build that frame around a short payload, while the identity-card
 * methods pass ready frames from ReaderCommands straight to sendAndReceive. The three
 * send-and-receive methods share the port streams and the busy flag, so only one exchange runs at
 * a time, and all of them refuse to work until open has set opened.
 */
package cardreader.device.serial.port;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import android_serialport_api.SerialPort;

import com.example.libdecodewlt.RAW2BMP;

import idreader.sdk.card.protocol.DeviceInfo;
import idreader.sdk.card.protocol.FileLogger;
import idreader.sdk.card.protocol.IdCardParser;
import idreader.sdk.card.protocol.ReaderCommands;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Most public methods return 0 on success, 3 when the port is not open, and other small numbers
 * for reader or frame errors; the exact meaning of each code depends on the method.
 */
public class CardReader {

    public SerialPort serialPort;
    /**
     * Set and cleared by the send-and-receive methods for the span of one exchange; close polls it
     * to wait for a running exchange to finish.
     */
    public volatile boolean busy = false;
    public boolean opened = false;
    public FileInputStream inputStream;
    public FileOutputStream outputStream;

    public CardReader(Context context, String comPath){
    }

    /**
     * Reads the array as little-endian with no sign extension: {0x01, 0x02} gives 0x0201 = 513,
     * and {0xFF} gives 255, not -1. Only the low eight bytes can fit in the result.
     */
    public static long bytesToLong(byte[] buff) {
        long nRet = 0;
        for (int j = 0; j < buff.length; j++) {
            long nTmp = (long) (buff[j] & 0xff) << (j * 8);
            nRet |= nTmp;
        }
        return nRet;
    }

    /**
     * Returns 0 at once when already open. It returns 1 when the port cannot be created and 2 when
     * the port opens but the reader gives no SAM id.
     */
    public int open(String port, int baudrate, int atr){
        if(opened)
            return RET_SUCCESS;

        try {
            serialPort = new SerialPort(new File(port), baudrate, atr);
        } catch (IOException | SecurityException e) {
            return RET_PARAM_ERR;
        }

        if (serialPort == null) {
            return RET_PARAM_ERR;
        }

        inputStream = (FileInputStream) serialPort.getInputStream();
        outputStream = (FileOutputStream) serialPort.getOutputStream();
        if (inputStream == null && outputStream == null) {
            return RET_PARAM_ERR;
        }

        // Must be set before readSamId, because sendAndReceive returns null while opened is false.
        opened = true;

        // the link only counts as up once the SAM id can be read
        String samid = readSamId();
        if(samid.length() > 0) {
            FileLogger.log("连接成功");
            return RET_SUCCESS;
        }
        else {
            // Clears opened before closing the port so later calls fail with code 3 instead of
            // touching a closed port.
            opened = false;
            serialPort.close();
            return 2;
        }
    }

    /**
     * Clearing opened first makes a running exchange give up at its next opened check. It then
     * waits up to 40 × 100 ms = 4 s for busy to clear and returns 1 without closing the port if it
     * is still set.
     */
    public int close() {
        opened = false;
        for(int i=0; i<40 && busy; i++)
            SystemClock.sleep(100);
        if(busy)
            return 1;

        serialPort.close();

        FileLogger.log("断开成功");
        return RET_SUCCESS;
    }

    /**
     * Returns an empty string on no reply, on a status byte other than 0x90 at offset 9, or on any
     * exception, such as a null reply. open relies on that empty string to tell failure apart.
     */
    public String readSamId() {
        try {
            byte[] data = sendAndReceive(ReaderCommands.cmdFindCard, 800);

            if(data[9] == (byte)0x90)
                return parseSamInfo(data);
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Returns 3 when not open, 5 when checkFindCard reports anything but 0, 4 when the card is
     * found but queryStatus fails, and 0 only when both steps succeed.
     */
    public int checkStatus(long nPowerUpTm)  {
        if(!opened)
            return 3;

        byte ret = checkFindCard(nPowerUpTm);
        if(ret == 0) {
            return queryStatus(nPowerUpTm) == 0 ? 0 : 4;
        }

        return 5;
    }

    /**
     * Fills info from a single read-all reply and then asks for the UID. It returns 6 for a bad
     * status byte and -1 on any exception, which includes a null reply from sendAndReceive.
     */
    public int readIdCard(DeviceInfo info, long nPowerUpTm) {
        if(!opened)
            return 3;

        byte[] bIDCardInfo = new byte[256];
        byte[] WltBuf = new byte[1024];
        byte[] FPBuf = new byte[1024];

        try {
            byte[] Response = sendAndReceive(ReaderCommands.cmdReadAllInfo, nPowerUpTm);
            if(Response[9] != (byte)0x90)
                return 6;


            // Reply layout used here: 256 bytes of card text from offset 16, then 1024 photo bytes
            // from 272, then 1024 fingerprint bytes from 1296. That reaches offset 2319, which
            // fits in the 4096-byte buffer that sendAndReceive returns.
            System.arraycopy(Response, 16, bIDCardInfo, 0, bIDCardInfo.length);

            System.arraycopy(Response, 256 + 16, WltBuf, 0, WltBuf.length);
            System.arraycopy(Response, 1024 + 256 + 16, FPBuf, 0, FPBuf.length);

            info.setPhotoData(WltBuf);
            info.setFingerprintData(FPBuf);


            IdCardParser.parseIdCard(bIDCardInfo, info);

            String StrUID = "";
            Response = sendAndReceive(ReaderCommands.cmdGetUid, nPowerUpTm);

            // The UID is read only when the low length byte is 0x0C. Its eight bytes at offsets
            // 10..17 become 16 uppercase hex digits; for example, bytes 0x01 and 0xAB give "01AB".
            if(Response[6] == 0x0C) {
                for (int k = 10; k < 18; k++) {
                    StrUID += String.format("%02X", Response[k]);
                }

                info.setUid(StrUID);
            }
        } catch (Exception e) {
            return -1;
        }

        return RET_SUCCESS;
    }
    /**
     * Returns the result of the raw decode, but calls the BMP conversion whatever that result is.
     * BmpBuf and path are passed straight through to RAW2BMP.
     */
    public int convertWltToBmp(byte[] WltBuf, byte[] BmpBuf, String path) {
        byte[] BgrBuf = new byte[38556];

        int nRet = RAW2BMP.HS_RAW2BMP(WltBuf, BgrBuf, 602);

        RAW2BMP.convertBgrToBmp(BgrBuf, BmpBuf, path);

        return nRet;
    }

    /**
     * The payload is three bytes, and only its third byte depends on Mode: 0x00 when Mode is 0,
     * and 0x01 for any other value.
     */
    public int requestCard(byte Mode, byte[] SNR, byte[] TagType) {
        if(!opened)
            return 3;

        byte[] CmdBuf = new byte[64];
        byte[] RetBuf = new byte[1024];
        int nRet = 0;

        if (Mode == 0) {
            CmdBuf[0] = 0x00;
            CmdBuf[1] = 0x61;
            CmdBuf[2] = 0x00;
        } else {
            CmdBuf[0] = 0x00;
            CmdBuf[1] = 0x61;
            CmdBuf[2] = 0x01;
        }

        // sendFrame returns 1 on a good frame, and any other value is passed back to the caller
        // unchanged. In RetBuf, bytes 0..2 carry status, 3..6 the serial number and 7..8 the tag
        // type; an all-zero serial number yields 4.
        nRet = sendFrame(CmdBuf, 3, RetBuf);
        if (nRet == 1) {
            if (RetBuf[0] == 0x00 && RetBuf[1] == 0x00 && (RetBuf[2] & 0xFF) == 0xF1)
                return 1;

            System.arraycopy(RetBuf, 3, SNR, 0, 4);
            if (SNR[0] == 0x00 && SNR[1] == 0x00 && SNR[2] == 0x00 && SNR[3] == 0x00)
                return 4;

            System.arraycopy(RetBuf, 7, TagType, 0, 2);
            return RET_SUCCESS;
        }

        return nRet;
    }

    /**
     * The payload is 14 bytes: command, KeyMode, the 4-byte serial, the block number and a 6-byte
     * key. On success the 16 block bytes are copied from RetBuf offset 7 into Buff, and the serial
     * number in the reply overwrites pSNR.
     */
    public int readMifareBlock(byte KeyMode, byte[] pSNR, byte BlockNo, byte[] Key, byte[] Buff) {
        if(!opened)
            return 3;

        byte[] CmdBuf = new byte[64];
        byte[] RetBuf = new byte[1024];
        int nLen = 0;
        int nRet = 0;

        CmdBuf[0] = 0x00;
        CmdBuf[1] = 0x63;
        CmdBuf[2] = KeyMode;
        System.arraycopy(pSNR, 0, CmdBuf, 3, 4);
        CmdBuf[7] = BlockNo;
        System.arraycopy(Key, 0, CmdBuf, 8, 6);
        nLen = 14;

        nRet = sendFrame(CmdBuf, nLen, RetBuf);
        if (nRet == 1) {
            if (RetBuf[0] == 0x00 && RetBuf[1] == 0x00 && (RetBuf[2] & 0xFF) == 0xF1)
                return 1;

            System.arraycopy(RetBuf, 3, pSNR, 0, 4);
            if (pSNR[0] == 0x00 && pSNR[1] == 0x00 && pSNR[2] == 0x00 && pSNR[3] == 0x00)
                return 4;

            System.arraycopy(RetBuf, 7, Buff, 0, 16);
            return RET_SUCCESS;
        }

        return nRet;
    }

    /**
     * Like readMifareBlock, but it adds the 16 bytes of Buff at payload offset 14, for 30 bytes in
     * all. The reply carries only status and serial number, and pSNR is overwritten from it.
     */
    public int writeMifareBlock(byte KeyMode, byte[] pSNR, byte BlockNo, byte[] Key, byte[] Buff) {
        if(!opened)
            return 3;

        byte[] CmdBuf = new byte[64];
        byte[] RetBuf = new byte[1024];
        int nLen = 0;
        int nRet = 0;

        CmdBuf[0] = 0x00;
        CmdBuf[1] = 0x64;
        CmdBuf[2] = KeyMode;
        System.arraycopy(pSNR, 0, CmdBuf, 3, 4);
        CmdBuf[7] = BlockNo;
        System.arraycopy(Key, 0, CmdBuf, 8, 6);
        System.arraycopy(Buff, 0, CmdBuf, 14, 16);
        nLen = 30;

        nRet = sendFrame(CmdBuf, nLen, RetBuf);
        if (1 == nRet) {
            if (RetBuf[0] == 0x00 && 0x00 == RetBuf[1] && 0xF1 == (RetBuf[2] & 0xFF))
                return 1;

            System.arraycopy(RetBuf, 3, pSNR, 0, 4);
            if (0x00 == pSNR[0] && 0x00 == pSNR[1] && 0x00 == pSNR[2] && 0x00 == pSNR[3]) {
                return 4;
            }

            return RET_SUCCESS;
        } else
            return nRet;
    }

    /**
     * Wraps nLen payload bytes in a frame and returns 1 with the payload copied to ReadBuf, 2 on
     * no reply, or 4 on a short or oversized reply. tmpSendBuf is 64 bytes, so nLen can be at most
     * 56.
     */
    public int sendFrame(byte[] SendBuf, int nLen, byte[] ReadBuf)
    {
        int LenRead=0, lenCmd = 0;
        byte[] CmdHead = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69 };
        byte CHK_SUM = 0;
        byte[] tmpSendBuf = new byte[64];

        // frame: header, 2-byte length, payload, XOR checksum over length and payload
        System.arraycopy(CmdHead, 0, tmpSendBuf, 0, CmdHead.length);
        tmpSendBuf[5] = 0;
        // The length field counts the payload plus the checksum byte. For example, with nLen = 3
        // it holds 0x00 0x04.
        tmpSendBuf[6] = (byte) (nLen + 1);
        System.arraycopy(SendBuf, 0, tmpSendBuf, 7, nLen);
        CHK_SUM = 0x00;
        // XOR over the two length bytes and the payload, that is, bytes 5 .. 6+nLen. With nLen = 3
        // that is five bytes; the checksum lands at index 10 and lenCmd is 11.
        for(int i=0; i<nLen + 2; i++)
            CHK_SUM ^= tmpSendBuf[i + 5];
        tmpSendBuf[5 + 2 + nLen] = CHK_SUM;
        lenCmd = 7 + nLen + 1;

        byte[] recv = new byte[1024];
        byte[] rbuf = sendAndReceiveLen(tmpSendBuf, 3000,lenCmd);
        if(rbuf == null) {
            return 2;
        } else {
            if (rbuf.length < 8)
                return 4;
            System.arraycopy(rbuf, 0, recv, 0, rbuf.length);

            // LenRead is the whole frame size, length field + 7. For example, a length field of 9
            // gives 16, and 16 − 8 = 8 payload bytes are copied from offset 7, leaving out the
            // trailing checksum.
            LenRead = ((recv[5] & 0xFF) * 256 + (recv[6] & 0xFF)) + 7;
            if(LenRead > 8 && LenRead - 8 <= ReadBuf.length && LenRead - 1 <= recv.length) {
                System.arraycopy(recv, 7, ReadBuf, 0, LenRead - 8 );
                return 1;
            } else
                return 4;
        }
    }

    /**
     * Sends five fixed commands in order with 300 ms pauses, then reads up to seven records and
     * scans them for the card number and expiry. It returns 0 when a card number was found, and
     * otherwise 4, -1 or the negative code from sendApdu.
     */
    public int readFisCardInfo(byte[] FisCardID, byte[] LifeEndData, byte[] FisCardIDLen)
    {
        if(!opened)
            return 3;

        int lenRead=0;
        int DetectCount = 0;
        byte[] RetBuf = new byte[1024];
        int FisCardIDBefore = 0;
        int LifeEndDateBefore = 0;
        byte[] ReadLen = new byte[2];
        int i, j;
        int IDLen=0;
        int ILen;
        final byte[] Cmd_Reset = { 0x00, 0x51 };
        final byte[] Cmd_APDU = { 0x00, 0x52, 0x13, 0x00, (byte) 0xA4, 0x04, 0x00, 0x0E, 0x31, 0x50, 0x41, 0x59,
                0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31 };
        final byte[] Cmd_PSE = { 0x00, 0x52, 0x05, 0x00, (byte) 0xB2, 0x01, 0x0C, 0x00 };
        final byte[] Cmd_ADF = { 0x00, 0x52, 0x0D, 0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x01, 0x01 };
        final byte[] Cmd_ReatFisCard = { 0x00, 0x52, 0x05, 0x00, (byte) 0xB2, 0x01, 0x14, 0x00 };

        lenRead = sendApdu(Cmd_Reset, Cmd_Reset.length, RetBuf, ReadLen);
        if (lenRead <= 0)
            return lenRead;
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        RetBuf = new byte[1024];
        lenRead = sendApdu(Cmd_APDU, Cmd_APDU.length, RetBuf, ReadLen);
        if (lenRead <= 0)
            return lenRead;
        // A reply of 10 bytes or fewer at this step gives -1, while the same case at the later
        // steps gives 4.
        if (lenRead <= 10) {
            return -1;
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        RetBuf = new byte[1024];
        lenRead = sendApdu(Cmd_PSE, Cmd_PSE.length, RetBuf, ReadLen);
        if (lenRead <= 0)
            return lenRead;
        if (lenRead <= 10) {
            return 4;
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        RetBuf = new byte[1024];
        lenRead = sendApdu(Cmd_ADF, Cmd_ADF.length, RetBuf, ReadLen);
        if (lenRead <= 0)
            return lenRead;
        if (lenRead <= 10) {
            return 4;
        }
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        RetBuf = new byte[1024];
        for (i = 1; i <=7 ; i++)
        {
            // Byte 5 of the read command is overwritten with the loop counter, so records 1 to 7
            // are asked for in turn.
            Cmd_ReatFisCard[5] = (byte) i;
            lenRead = sendApdu(Cmd_ReatFisCard, Cmd_ReatFisCard.length, RetBuf, ReadLen);
            if (lenRead > 0)
            {
                ILen = IdCardParser.bytesToInt(ReadLen, 0, 2);
                // tag 0x5A holds the card number, tag 0x5F24 the expiry date
                for (j = 0; j < ILen && j + 1 < RetBuf.length; j++)
                {
                    if (RetBuf[j] == 0x5A)
                    {
                        // Only the first valid number tag is taken. Once IDLen is nonzero, later
                        // 0x5A bytes are ignored.
                        if (IDLen==0)
                        {
                            // The length byte is signed, so a value above 0x7F reads as negative
                            // and is rejected by IDLen > 0, as is any length of 40 or more.
                            // Example: 0x5A 0x08 followed by eight bytes gives IDLen 8 and
                            // FisCardIDLen[0] = 8, and the eight bytes are copied from j+2.
                            IDLen = RetBuf[j+1];
                            if (IDLen > 0 && IDLen < 40 && j + 2 + IDLen <= RetBuf.length && IDLen <= FisCardID.length)
                            {
                                FisCardIDBefore = j+1;
                                FisCardIDLen[0] = RetBuf[j + 1];
                                System.arraycopy(RetBuf, FisCardIDBefore+1, FisCardID, 0, IDLen);
                                DetectCount++;
                            }
                            else
                                IDLen = 0;
                        }
                    }
                    else if (RetBuf[j] == 0x5F)
                    {
                        // For 0x5F followed by 0x24, the three bytes after the next byte are
                        // copied, from j+3 to j+5.
                        if (RetBuf[j+1] == 0x24 && j + 6 <= RetBuf.length)
                        {
                            LifeEndDateBefore = j + 2;
                            System.arraycopy(RetBuf, LifeEndDateBefore + 1, LifeEndData, 0, 3);
                            DetectCount++;
                        }
                    }
                }
            }
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The loop stops early once two hits have been counted. Otherwise it keeps reading
            // until record 7.
            if (DetectCount == 2) {
                break;
            }
        }
        return IDLen > 0 ? 0 : 4;
    }

    private static final int RET_SUCCESS = 0;
    private static final int RET_PARAM_ERR = 1;

    /**
     * Returns 1 on no reply, 0 when bytes 7 and 8 are zero and byte 9 is 0x9F, and 2 for any other
     * reply.
     */
    public final byte checkFindCard(long timeout) {
        byte[] recvl;
        byte sta1 = 0;

        recvl = sendAndReceive(ReaderCommands.cmdSelectCard, timeout);
        if(recvl == null)
            sta1 = 1;
        else if(recvl[7] == 0 && recvl[8] == 0 && recvl[9] == (byte) 0x9F)
            sta1 = 0;
        else
            sta1 = 2;

        return sta1;
    }

    public final byte queryStatus(long timeout) {
        byte sta2 = 0;

        // A full frame built inline: its last byte is the XOR of the length and payload, 0x00 ^
        // 0x03 ^ 0x20 ^ 0x02 = 0x21.
        byte[] cmd = { (byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69, 0x00, 0x03, 0x20, 0x02, 0x21 };
        byte[] recvl = sendAndReceive(cmd, timeout);
        // Either 0x90 or 0x81 in byte 9, with bytes 7 and 8 zero, counts as success (0). No reply
        // gives 1, and anything else gives 2.
        if(recvl == null)
            sta2 = 1;
        else
        if(recvl[7] == 0 && recvl[8] == 0 && (recvl[9] == (byte) 0x90 || recvl[9] == (byte) 0x81))
            sta2 = 0;
        else
            sta2 = 2;

        return sta2;
    }

    /**
     * Bytes 10 and 12 are printed as signed decimals of at least two digits, then three
     * little-endian 4-byte values from offsets 14, 18 and 22, each padded to ten digits. A buffer
     * shorter than 10 bytes gives an empty string.
     */
    public final String parseSamInfo(byte[] sambuffer) {
        if(sambuffer.length < 10)
            return "";

        if( (sambuffer[9]&0xFF) != 0x90 ) {
            return "设备SAM号读取错误";
        }

        byte[] samdate = new byte[4];
        System.arraycopy(sambuffer, 14, samdate, 0, samdate.length);
        byte[] samtenid = new byte[4];
        System.arraycopy(sambuffer, 18, samtenid, 0, samdate.length);
        byte[] samstr = new byte[4];
        System.arraycopy(sambuffer, 22, samstr, 0, samdate.length);
        Object args[] = { sambuffer[10], sambuffer[12], bytesToLong(samdate), bytesToLong(samtenid), bytesToLong(samstr), };

        return String.format("%02d.%02d-%010d-%010d-%010d", args);
    }

    /**
     * Writes the whole of cmd, which must already be a complete frame, then reads until the length
     * from the reply header is reached. It returns the 4096-byte receive buffer only when header,
     * length and checksum all pass, and null otherwise. The frame occupies the first length+7
     * bytes of that buffer.
     */
    public final byte[] sendAndReceive(byte[] cmd, long timeout) {
        if(!opened)
        {
            busy = false;
            return null;
        }

        // busy lets only one exchange use the port at a time, checked and set under the lock. A
        // second caller gets null at once instead of waiting.
        synchronized (this) {
            // A second caller returns here without touching busy, so the flag stays owned by the
            // exchange already running.
            if(busy)
                return null;

            busy = true;
        }

        byte[] recv = new byte[4096];
        int ret;
        int recvlen = 0;
        byte[] rbuf = new byte[4096];
        int head_len = 7;
        int lenTmp;
        byte LRC = 0;

        int i;
        int count = 0;
        try {
            // A single read drops stale input before the write, so old bytes are not taken as the
            // start of this reply.
            if(inputStream.available() > 0)
                inputStream.read(rbuf);

            outputStream.write(cmd);

            FileLogger.logHex("下发：", cmd, cmd.length);

            long startTime = System.currentTimeMillis();
            while(true) {
                long duration = System.currentTimeMillis() - startTime;
                if(duration >= timeout) {
                    break;
                }


                int leftLen = inputStream.available();
                // The loop polls available() without sleeping while nothing has arrived, until the
                // timeout ends.
                if(leftLen <= 0) {
                    continue;
                }
                ret = inputStream.read(rbuf);
                System.arraycopy(rbuf, 0, recv, count,  ret);
                count += ret;

                // Stops once more than seven bytes are in, which is enough for the header and the
                // length field. If the timeout ends first, the unfilled zero bytes fail the header
                // check below.
                if(count > head_len) {
                    break;
                } else {
                    Thread.sleep(50);
                    if(!opened)
                    {
                        busy = false;
                        return null;
                    }
                }
            }

            if(recv[0] != (byte)0xAA ||
                    recv[1] != (byte)0xAA ||
                    recv[2] != (byte)0xAA ||
                    recv[3] != (byte)0x96 ||
                    recv[4] != (byte)0x69) {
                FileLogger.logHex("接收：", recv, count);
                busy = false;
                return null;
            }

            // The big-endian length must be at least 4 and must fit with its 7 header bytes into
            // 4096. The later copies rely on this bound.
            int datalen = ((recv[5] & 0xFF) << 8) + (recv[6] & 0xFF);
            if(datalen < 4 || datalen + 7 > recv.length) {
                FileLogger.logHex("接收：", recv, count);
                busy = false;
                return null;
            }

            datalen += 7;
            // The same startTime is used, so the timeout covers the whole exchange, not each phase
            // separately.
            int reallen = datalen - count;
            while(true) {
                long duration = System.currentTimeMillis() - startTime;
                if(reallen <= 0 || duration >= timeout) {
                    break;
                }

                int leftLen = inputStream.available();
                if(leftLen > 0) {
                    ret = inputStream.read(rbuf);
                    System.arraycopy(rbuf, 0, recv, count, ret);

                    reallen -= ret;
                    count += ret;
                    Thread.sleep(50);
                    if(!opened)
                    {
                        busy = false;
                        return null;
                    }
                }
            }

            if(reallen > 0) {
                FileLogger.logHex("接收：", recv, count);
                busy = false;
                return null;
            }

            // XOR over the length, payload and checksum must be zero. For example, a length field
            // of 4 gives an 11-byte frame, and Llen = 6 covers bytes 5..10.
            int Llen =  datalen - 5;
            LRC = 0x00;
            for(i=0; i<Llen; i++){
                LRC ^= recv[i+5];
            }

            if(LRC != 0){
                FileLogger.logHex("接收：", recv, count);
                busy = false;
                return null;
            }
        } catch (NullPointerException e) {
            busy = false;
            recv = null;
        } catch (Exception e) {
            busy = false;

            recv = null;
        }

        FileLogger.logHex("接收：", recv, count);

        busy = false;
        return recv;
    }

    /**
     * Sends only the first Len bytes of cmd. It returns whatever has arrived once the length
     * is reached or the timeout ends, and the checksum is not checked here.
     */
    public final byte[] sendAndReceiveLen(byte[] cmd, long timeout,int Len) {
        if(!opened)
        {
            busy = false;
            return null;
        }

        synchronized (this) {
            if(busy)
                return null;

            busy = true;
        }

        byte[] recv = new byte[1024];
        int ret;
        int head_len = 7;
        byte[] rbuf = new byte[1024];
        byte[] SendBuf = new byte[Len];
        FileLogger.logHex("下发：", cmd, cmd.length);
        // Only the first Len bytes go out, although the log above shows the whole 64-byte cmd
        // array.
        System.arraycopy(cmd, 0, SendBuf, 0, Len);
        int count = 0;

        try {
            if(inputStream.available() > 0)
                inputStream.read(rbuf);


            outputStream.write(SendBuf);

            long startTime = System.currentTimeMillis();
            while(true) {
                long duration = System.currentTimeMillis() - startTime;
                if(duration >= timeout) {

                    break;
                }

                int leftLen = inputStream.available();
                if(leftLen > 0) {
                    ret = inputStream.read(rbuf);
                    System.arraycopy(rbuf, 0, recv, count,  ret);
                    count += ret;
                    if(count > head_len) {
                        break;
                    }else {
                        Thread.sleep(50);
                        if(!opened)
                        {
                            busy = false;
                            return null;
                        }
                    }

                }
            }

            if(recv[0] != (byte)0xAA ||
                    recv[1] != (byte)0xAA ||
                    recv[2] != (byte)0xAA ||
                    recv[3] != (byte)0x96 ||
                    recv[4] != (byte)0x69) {
                FileLogger.logHex("接收：", recv, count);
                busy = false;
                return null;
            }

            int datalen = ((recv[5] & 0xFF) << 8) + (recv[6] & 0xFF);
            if(datalen < 4 || datalen + 7 > recv.length) {
                FileLogger.logHex("接收：", recv, count);
                busy = false;
                return null;
            }

            datalen += 7;

            int reallen = datalen - count;
            while(true) {
                long duration = System.currentTimeMillis() - startTime;
                if(reallen <= 0 || duration >= timeout) {
                    break;
                }

                int leftLen = inputStream.available();
                if(leftLen > 0) {
                    ret = inputStream.read(rbuf);
                    System.arraycopy(rbuf, 0, recv, count, ret);
                    reallen -= ret;
                    count += ret;
                }

                // Unlike sendAndReceive, this loop sleeps 50 ms whether or not data came, and it
                // checks opened after each sleep.
                Thread.sleep(50);
                if(!opened)
                {
                    busy = false;
                    return null;
                }
            }
            FileLogger.logHex("接收：", recv, count);
        } catch (NullPointerException e) {
            busy = false;
            recv = null;
        } catch (Exception e) {
            busy = false;
            recv = null;
        }
        busy = false;
        return recv;
    }

    /**
     * Closes the port when the object is collected while still open. Errors are printed, not
     * thrown.
     */
    @Override
    public void finalize() {
        try {
            super.finalize();
            if(opened)
                close();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Same exchange as sendAndReceive, but it sends only the first Len bytes of cmd and waits with
     * blocking reads and 10 ms sleeps. It also verifies the XOR checksum, which sendAndReceiveLen
     * does not.
     */
    public final byte[] sendAndReceiveLenChecked(byte[] cmd, long timeout,int Len) {
        if(!opened)
        {
            busy = false;
            return null;
        }

        synchronized (this) {
            if(busy)
                return null;

            busy = true;
        }

        byte[] recv = new byte[4096];
        int head_len = 7;
        byte[] rbuf = new byte[4096];
        byte[] tmpCmd = new byte[Len];
        System.arraycopy(cmd, 0, tmpCmd, 0, Len);

        FileLogger.logHex("下发：", cmd, cmd.length);
        int count = 0;
        try {
            if(inputStream.available() > 0)
                inputStream.read(rbuf);

            outputStream.write(tmpCmd);

            long startTime = System.currentTimeMillis();
            while(true) {
                long duration = System.currentTimeMillis() - startTime;
                if(duration >= timeout) {
                    break;
                }

                // FileInputStream.read blocks until bytes arrive, so the timeout and the opened
                // flag are only checked between reads.
                int leftLen = inputStream.read(rbuf);
                System.arraycopy(rbuf, 0, recv, count, leftLen);
                count += leftLen;
                if(count> head_len)
                {
                    break;
                }
                else{
                    if(!opened)
                    {
                        busy = false;
                        return null;
                    }
                    Thread.sleep(10);
                }
            }
            if(recv[0] != (byte)0xAA ||
                    recv[1] != (byte)0xAA ||
                    recv[2] != (byte)0xAA ||
                    recv[3] != (byte)0x96 ||
                    recv[4] != (byte)0x69) {

                busy = false;
                FileLogger.logHex("接收：", recv, count);
                return null;
            }
            // Reads the two-byte length from offsets 5..6 with IdCardParser instead of the shift
            // used in sendAndReceive.
            int datalen = IdCardParser.bytesToInt(recv, 5, 2);
            if(datalen < 4 || datalen + 7 > recv.length) {
                busy = false;
                FileLogger.logHex("接收：", recv, count);
                return null;
            }
            datalen += 7;
            int reallen = datalen - count;
            while(true) {
                long duration = System.currentTimeMillis() - startTime;
                if(reallen <= 0 || duration >= timeout) {
                    break;
                }

                int leftLen = inputStream.read(rbuf);
                if(leftLen>0){
                    System.arraycopy(rbuf, 0, recv, count, leftLen);
                    reallen -=leftLen;
                    count += leftLen;
                }
                Thread.sleep(10);
                if(!opened)
                {
                    busy = false;
                    return null;
                }
            }

            if(reallen > 0) {
                busy = false;
                FileLogger.logHex("接收：", recv, count);
                return null;
            }

            FileLogger.logHex("接收：", recv, count);

            int Llen =  datalen - 5;
            byte LRC = 0x00;
            for(int i=0; i<Llen; i++){
                LRC ^= recv[i+5];
            }
            if(LRC != 0){
                busy = false;
                return null;
            }
        } catch (NullPointerException e) {
            Log.e("AcmeReader","Serial port read error");
            busy = false;
            recv = null;
        } catch (Exception e) {
            busy = false;

            recv = null;
            Log.e("AcmeReader","Serial port send error");
        }

        busy = false;
        return recv;
    }


    /**
     * Frames the payload as sendFrame does, then returns the reply payload length without the
     * checksum. It returns -1 on no reply and -2 when the length does not fit ReadBuf or the
     * reply.
     */
    public int sendApdu(byte[] SendBuf, int nLen, byte[] ReadBuf,byte[] ReadLen) {
        int LenRead = 0, lenCmd = 0;
        byte[] CmdHead = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, (byte) 0x69};
        byte CHK_SUM = 0;
        byte[] tmpSendBuf = new byte[64];
        System.arraycopy(CmdHead, 0, tmpSendBuf, 0, CmdHead.length);
        tmpSendBuf[5] = 0;
        tmpSendBuf[6] = (byte) (nLen + 1);
        System.arraycopy(SendBuf, 0, tmpSendBuf, 7, nLen);
        CHK_SUM = 0x00;
        for (int i = 0; i < nLen + 2; i++)
            CHK_SUM ^= tmpSendBuf[i + 5];
        tmpSendBuf[5 + 2 + nLen] = CHK_SUM;
        lenCmd = 7 + nLen + 1;

        byte[] rbuf = sendAndReceiveLenChecked(tmpSendBuf, 3000, lenCmd);
        if (rbuf == null) {
            return -1;
        } else {
            // ReadLen gets the two raw length bytes, which include the checksum byte. For example,
            // a length of 20 copies 19 payload bytes from offset 7 and returns 19.
            LenRead = IdCardParser.bytesToInt(rbuf, 5, 2);
            if (LenRead > 0 && LenRead - 1 <= ReadBuf.length && LenRead + 6 <= rbuf.length) {
                System.arraycopy(rbuf, 5, ReadLen, 0, 2);
                System.arraycopy(rbuf, 7, ReadBuf, 0, LenRead - 1);
                return LenRead - 1;
            } else
                return -2;
        }
    }
}
