/*
 * Wraps one serial port in a singleton. startSerialPort opens the device at path with baudrate and
 * the permission command, takes its streams, and starts a ReadThread only if a result callback is
 * already registered, so setSerilaPortResult must come first. The reader polls the input stream
 * and collects up to 1024 bytes. It hands each frame to the callback as a ComBean when two polls
 * in a row are idle (READ_SLEEP_MODE) or when the last byte is 0x0D (READ_END_0D_MODE). sendData
 * writes hex strings as bytes, and closeSerialPort interrupts the reader and closes the streams
 * and the port.
 */
package com.selvivo.tzc.dewoserialport.util;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;
import com.selvivo.tzc.serialportlib.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import sdk.hardware.serial.util.HexConverter;

public class SerialPortUtil {

    private SerialPort mSerialPort = null;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    private ReadThread mReadThread;
    public static final int READ_SLEEP_MODE = 0;        //读取间断（判断规则时间）
    public static final int READ_END_0D_MODE = 1;       //读取结束符 0D
    private int readMode;

    /**
     * Created on the first getInstance call and then shared, so path, baudrate, callback and
     * streams are common to every caller.
     */
    private static SerialPortUtil mInstance;

    private SerialPortUtil() {}

    public static SerialPortUtil getInstance(){
        if (mInstance == null) mInstance = new SerialPortUtil();
        return mInstance;
    }


    private boolean isOpen = false;
    public  boolean getIsOpen(){
        return isOpen;
    }

    /**
     * Read by startSerialPort and by the reader when it builds each ComBean, so a change applies
     * from the next open; setPath ignores empty values.
     */
    private String path = "/dev/ttymxc1";
    public void setPath(String path) {
        if (!isEmpty(path)){
            this.path = path;
        }
    }
    public String getPath() {
        return path;
    }

    private int baudrate = 9600;
    public void setBaudrate(int baudrate) {
        this.baudrate = baudrate;
    }


    /**
     * Default 40 ms; in READ_SLEEP_MODE the reader polls every half of this value.
     */
    private Long sleepTime = 40l;                       //读取间断睡眠时间，串口数据间间隔如果大于该值，判定一次读取结束
    public Long getSleepTime() {
        return sleepTime;
    }

    private String command = "/system/bin/su";

    public void setPermissionCommand(String command) {
        this.command = command;
    }

    /**
     * 串口数据读取间隔断开判定模式--读
     */
    public void startSerialPort(int READ_MODE) {
        startSerialPort(READ_MODE, 40l);
    }

    /**
     * 串口数据读取间隔断开判定模式--读 sleepTime是指串口连续读取无数据的判定时间--间隔时间 READ_SLEEP_MODE 模式有效
     */
    public void startSerialPort(int READ_MODE, Long sleepTime) {
        // A non-null port makes repeated calls do nothing until closeSerialPort clears it. The
        // reader thread, readMode and sleepTime are set only when a callback is already
        // registered; without one the port opens and is marked open, but nothing reads from it.
        if (mSerialPort == null) {
            mSerialPort = new SerialPort(new File(path), baudrate, 0, command);

            mOutputStream = mSerialPort.getOutputStream();
            mInputStream = mSerialPort.getInputStream();
            if (mSerilaPortResult != null) {
                this.readMode = READ_MODE;
                this.sleepTime = sleepTime;
                mReadThread = new ReadThread();
                mReadThread.start();
            }
            isOpen = true;
        }
    }



    /**
     * A second call does nothing because isOpen is cleared first. The callback is dropped too, so
     * it must be set again before the next startSerialPort, or no reader starts.
     */
    public void closeSerialPort() throws IOException {
        if (mInstance != null) {
            if (isOpen) {
                isOpen = false;
                if (mReadThread != null) {
                    // The reader stops at its next loop check, or at once if it is sleeping.
                    mReadThread.interrupt();
                    mReadThread = null;
                }
                if (mSerilaPortResult != null) {
                    mSerilaPortResult = null;
                }
                if (mOutputStream != null) mOutputStream.close();
                if (mInputStream != null) mInputStream.close();
                if (mSerialPort != null) {
                    mSerialPort.close();
                    mSerialPort = null;
                }
            }
        }
    }

    /**
     * 串口数据读取结果回调
     */
    public interface iSerilaPortResult {
        void SerilaPortResult(ComBean ComRecData);
    }

    private iSerilaPortResult mSerilaPortResult;
    public void setSerilaPortResult(iSerilaPortResult mSerilaPortResult) {
        this.mSerilaPortResult = mSerilaPortResult;
    }


    /**
     * 串口数据读取间隔断开判定模式--读
     */
    public class ReadThread extends Thread {

        /**
         * Set by an idle poll, so a frame is delivered only on the second idle poll in a row. For
         * example, with the 40 ms default: data is read at 0 ms, the idle poll at 20 ms sets the
         * flag, and the idle poll at 40 ms delivers.
         */
        private boolean isOldstart = false;
        private byte[] read = new byte[1024];
        private int readSize = 0;

        /**
         * Hands the current buffer and its count to the callback on the reader thread, then starts
         * a fresh array so later reads never write into the one just delivered.
         */
        private void resultData() {
            ComBean ComRecData = new ComBean(SerialPortUtil.this.path, read, readSize);
            if (mSerilaPortResult != null) mSerilaPortResult.SerilaPortResult(ComRecData);
            readSize = 0;
            read = new byte[1024];
        }

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    if (mInputStream == null) return;
                    if (mInputStream.available() > 0) {
                        byte[] buffer = new byte[1024];
                        int size = mInputStream.read(buffer);
                        if (size > 0) {
                            for (int j = 0; j < size; j++) {
                                // Bytes past the 1024-byte buffer are dropped and readSize is
                                // capped. For example, with 1000 held and 50 read, 24 are copied
                                // and readSize becomes 1024.
                                if (j + readSize >= 1024) break;
                                read[j + readSize] = buffer[j];
                            }
                            readSize += size;
                            if (readSize >= 1024) readSize = 1024;
                        }
                        isOldstart = false;
                    } else {
                        if (readSize > 0 && isOldstart) {
                            if (readMode == READ_SLEEP_MODE) {
                                resultData();
                            } else if (readMode == READ_END_0D_MODE) {
                                // A frame is delivered when its last byte is 0x0D, which is
                                // stripped, or as it is once the buffer is full. Otherwise it
                                // keeps accumulating.
                                if ("0D".equals(HexConverter.byteToHex(read[readSize - 1]))) {
                                    readSize--;
                                    resultData();
                                } else if (readSize >= 1024) {
                                    resultData();
                                }
                            }
                        }
                        isOldstart = true;
                    }
                    try {
                        if (readMode == READ_SLEEP_MODE) {
                            //判定一次读取结束---1/2 的最低时间
                            Thread.sleep((long) (sleepTime * 0.5));
                        } else if (readMode == READ_END_0D_MODE) {
                            Thread.sleep(20);
                        }
                    } catch (InterruptedException e) {
                        // closeSerialPort interrupted the sleep: this reader ends.
                        return;
                    }
                } catch (Throwable e) {
                    // Any other failure, such as a read error, ends the reader for good while
                    // isOpen stays true.
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * 串口数据发送
     */
    public boolean sendData(String writeBytes) {
        // Returns false when the port is not open, has no output stream or the write throws
        // IOException; the string goes through HexConverter.hexToBytes before writing.
        boolean send_result = true;
        if (mInstance != null && isOpen) {
            byte[] mBuffer = HexConverter.hexToBytes(writeBytes);
            try {
                if (mOutputStream != null) mOutputStream.write(mBuffer);
                else send_result = false;
            } catch (IOException e) {
                send_result = false;
                e.printStackTrace();
            }
        } else send_result = false;
        return send_result;
    }



    /**
     * 开始扫码
     */
    public boolean sendScanStart(){
        // Returns sendData's result, so false whenever the port is closed.
        return sendData("1a540d");
    }


    /**
     * 停止扫码
     */
    public boolean sendScanStop(){
        return sendData("1A550D");
    }


    /**
     * 判断某对象是否为空：集合类、字符串、数组、对象
     */
    private boolean isEmpty(Object obj) {
        // A null argument matches no instanceof test and reaches the last line, which counts it as
        // empty. Strings are empty when zero-length or the literal "null". An array is empty when
        // all of its elements are, so a zero-length array counts as empty.
        if (obj instanceof String) {
            return (obj == null || ((String) obj).length() == 0 || "null".equals(((String) obj)));
        }
        if (obj instanceof Object[]) {
            Object[] temp = (Object[]) obj;
            for (int i = 0; i < temp.length; i++) {
                Object tempObj = temp[i];
                if (!isEmpty(tempObj)) {
                    return false;
                }
            }
            return true;
        }
        if (obj instanceof List) {
            return (obj == null || ((List) obj).isEmpty());
        }
        return (obj == null);
    }


}
