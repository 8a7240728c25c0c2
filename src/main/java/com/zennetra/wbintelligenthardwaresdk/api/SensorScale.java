/*
 * Drives a weighing sensor over a serial port. It builds hex command frames whose last byte is the
 * low byte of the sum of the other bytes, and sends them while driving pin PI6 through the sunxi
 * pinctrl debug files. Hex replies become weight, identify-code and acknowledgement callbacks.
 * openScale opens the port, posts a timeout on mHandler and sends a weight read; the first
 * checksummed weight frame sets openFlag, cancels the timeout and reports true. One-off commands
 * go through suspendSendThread, which pauses the optional SendThread poller, and handleData
 * resumes it 500 ms after each reply, so the two take turns on the line. Setting commands store a
 * one-shot OperateSuccessListener that the matching acknowledgement calls and clears.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.FileIOUtils;
import com.selvivo.tzc.dewoserialport.util.SerialPortUtil;
import com.kongqw.serialportlibrary.SerialPortManager;
import com.kongqw.serialportlibrary.listener.OnOpenSerialPortListener;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;
import com.t507.utils.RootCmd;
import com.zennetra.wbintelligenthardwaresdk.interf.CheckPortListener;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import scale.serial.port.util.SerialPortManagerFactory;
import sdk.hardware.serial.util.HexConverter;

public class SensorScale {
    private static final String TAG = SensorScale.class.getSimpleName();

    /**
     * ERR_001 is reported when no serial port manager exists yet, ERR_002 and ERR_003 come from
     * status bits 2 and 4 of a weight frame, and ERR_004 from an identify value outside 0..99.
     */
    public static final int ERR_001 = 1001;
    public static final int ERR_002 = 1002;
    public static final int ERR_003 = 1003;
    public static final int ERR_004 = 1004;

    /**
     * States passed to readWeight; the overweight flag (status bit 3) wins over the stable flag
     * (bit 1), so an overweight frame is never reported as stable.
     */
    public static final int STATE_UNSTABLE = 0;
    public static final int STATE_STABLE = 1;
    public static final int STATE_OVER_WEIGHT = 2;

    public static final int BAUD_485 = 115200;
    public static final int BAUD_232 = 19200;

    /**
     * Timeout in milliseconds that openScale passes on; a weight frame must pass its checksum
     * within it or the port is closed.
     */
    public static final long DEFAULT_WAIT_TIME = 5000L;

    /**
     * FUNC_PATH gets "PI6 1" once per open or config through a root shell, and DATA_PATH gets "PI6
     * 1" before each send and "PI6 0" just after; the two ECHO strings are shell forms of those
     * same data writes.
     */
    public static String FUNC_PATH = "/sys/kernel/debug/sunxi_pinctrl/function";
    public static String DATA_PATH = "/sys/kernel/debug/sunxi_pinctrl/data";
    public static String ECHO_485_R = "echo PI6 0 > " + DATA_PATH;
    public static String ECHO_485_W = "echo PI6 1 > " + DATA_PATH;

    /**
     * May be null; every callback made on it is guarded by a null check.
     */
    private final OnScaleResult mOnScaleResult;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * SensorScale must be constructed on a thread with a Looper; the open timeout and the delayed
     * first read run on that thread.
     */
    public Handler mHandler = new Handler();
    /**
     * Size of one division, used only by rangeCalibrationValue and its addressed form; it starts
     * at 0.001 and is replaced by switchK of the high nibble of byte 3 of each "0623" reply.
     */
    public double mDi = 0.001;

    /** 是否已收到秤的有效应答 */
    private boolean openFlag = false;
    private boolean isFirstOpen = false;

    public interface OperateSuccessListener {
        void success();
    }

    public interface OnScaleResult {
        /**
         * 读取称重结果
         * @param state 稳定状态 {@link #STATE_UNSTABLE}
         *              {@link #STATE_STABLE} {@link #STATE_OVER_WEIGHT}
         * @param weight 重量
         */
        void readWeight(int deviceBit, int state, double weight);

        /**
         * 读取简化识别码结果
         * @param result 返回字节
         */
        void readIdentify(int result);

        /**
         * 失败信息
         * @param error 错误码
         */
        void fail(int error);
    }

    public SensorScale(OnScaleResult onScaleResult) {
        mOnScaleResult = onScaleResult;
    }

    /**
     * When no485Pin is true, write485 and read485 do nothing, but openScale and config still run
     * the root commands on FUNC_PATH and DATA_PATH.
     */
    public static boolean isLog = true;
    public static boolean no485Pin = false;
    /**
     * Null whenever continuous reading is off; suspendSendThread then sends at once on the
     * caller's thread.
     */
    private SendThread mSendThread;
    /** 串口管理 */
    private SerialPortManager mSerialPortManager;
    /** 监听回调 */
    private CheckPortListener mCheckPortListener;
    /** 操作成功回调 */
    private OperateSuccessListener mOperateSuccessListener;

    /**
     * Sums the bytes as unsigned values and keeps the low byte, e.g. "000505" gives 0x00+0x05+0x05
     * = 0x0A; the input must be whole hex byte pairs.
     */
    private String sumHex(String str) {
        int sum = 0;
        byte[] b = HexConverter.hexToBytes(str);
        for(int i = 0;i < b.length; i++) {
            int l = b[i] & 0xFF;
            sum += l;
        }
        return HexConverter.byteToHex((byte) (sum&0xFF));
    }

    /**
     * Compares the last two hex chars with the sum of everything before them, e.g. "000505050F"
     * passes because 0x05+0x05+0x05 = 0x0F; a string shorter than two chars throws.
     */
    private boolean sumCheck(String str) {
       String xor = sumHex(str.substring(0, str.length() - 2));
       Log.d(TAG, "sumCheck: " + str + ", xor: " + xor);
       return TextUtils.equals(xor, str.substring(str.length() - 2));
    }

    /**
     * With no running poller, the frame goes out synchronously on the caller's thread; otherwise
     * the poller is paused and the frame goes out 500 ms later on a new thread, and polling stays
     * paused until a reply reaches handleData.
     */
    private void suspendSendThread(final String command) {
        final SendThread sendThread = mSendThread;
        if (sendThread == null || sendThread.suspendFlag) {
            write485();
            mSerialPortManager.sendBytes(HexConverter.hexToBytes(command));
            if (isLog) {
                Log.d(TAG, "send: " + command);
            }
            read485();
            return;
        }

        // Only the flag is set, with no interrupt, so a poll already in progress finishes its send
        // and 200 ms sleep before the poller sees the flag and waits.
        sendThread.setSuspendFlag();
        new Thread(() -> {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            write485();
            mSerialPortManager.sendBytes(HexConverter.hexToBytes(command));
            if (isLog) {
                Log.d(TAG, "send: " + command);
            }
            read485();
        }).start();
    }

    /**
     * Sets PI6 high before the send.
     */
    private void write485() {
        if (no485Pin) return;
        FileIOUtils.writeFileFromString(DATA_PATH, "PI6 1");
    }

    /**
     * Drops PI6 about 1 ms later on its own thread, so the caller does not block after sending.
     */
    private void read485() {
        if (no485Pin) return;
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    Thread.sleep(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                FileIOUtils.writeFileFromString(DATA_PATH, "PI6 0");
            }
        }.start();
    }

    /**
     * Expects a 9-byte frame as 18 hex chars: byte 0 is the device number, byte 1 the function
     * code, byte 3 the status, byte 4 the sign and division code, bytes 5 to 7 the unsigned count,
     * and byte 8 the checksum. A frame that fails the checksum is dropped silently.
     */
    private void onReadWeight(final String data) {
        if (!sumCheck(data)) return;

        Log.d(TAG, "onReadWeight, openFlag: " + openFlag);
        // The first frame that passes the checksum counts as a successful open. The listener is
        // told once and the timeout is cancelled. openFlag stays true until the next open or
        // config, so later frames skip this.
        if (!openFlag) {
            openFlag = true;
            // 收到数据打开秤成功
            mCheckPortListener.result(true);
            mHandler.removeCallbacks(runnable);
        }

        // Each byte n occupies hex chars 2n to 2n+2, so substring(6, 8) is byte 3 and
        // substring(10, 16) is bytes 5 to 7.
        final int deviceNo = Integer.parseInt(data.substring(0, 2), 16);
        byte b = HexConverter.hexToByte(data.substring(6, 8));
        // Status bits: 1 stable, 2 and 4 error, 3 overweight.
        final int ST1 = b >> 1 & 1;
        final int ST2 = b >> 2 & 1;
        final int ST3 = b >> 3 & 1;
        final int ST4 = b >> 4 & 1;
        final int ST7 = b >> 7 & 1;

        DecimalFormat df;
        // 错误
        if (ST2 == 1) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_002);
            }
        } else if (ST4 == 1) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_003);
            }
        } else {
            try {
                int weight;
                // Bit 7 of byte 4 is the sign, and its low hex digit (char 9) is the division code
                // K; bits 4 to 6 are not read.
                byte _b = HexConverter.hexToByte(data.substring(8, 10));
                final int S = _b >> 7 & 1;
                final int K = Integer.parseInt(data.substring(9, 10), 16);
                final double d = switchK(K);
                // The count is read unsigned from 24 bits, so it ranges from 0 to 16777215 before
                // the sign is applied.
                final int point = Integer.parseInt(data.substring(10, 16), 16);
                weight = S == 1 ? -1 * point : 1 * point;
                // Example: byte 4 = 0x83 and count 0x0003E8 give S=1, K=3, d=0.001 and weight
                // -1000, so the result is -1.0.
                final double weightResult = d * weight;
                // Rounds to at most four decimals, with a point whatever the locale, before the
                // value is passed on. An exception anywhere in this decode drops the frame without
                // a callback.
                df = new DecimalFormat("#.####", DecimalFormatSymbols.getInstance(Locale.ROOT));
                if (mOnScaleResult != null) {
                    if (isLog) {
                        Log.e(TAG, "weight: " + df.format(weightResult) + " point:" + point + " d:" + d);
                    }
                    // readWeight receives the formatted value parsed back to a double, not the raw
                    // product.
                    if (ST3 == 1) {
                        mOnScaleResult.readWeight(deviceNo, STATE_OVER_WEIGHT, Double.parseDouble(df.format(weightResult)));
                    } else {
                        mOnScaleResult.readWeight(deviceNo, ST1 == 1 ? STATE_STABLE : STATE_UNSTABLE, Double.parseDouble(df.format(weightResult)));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the division code to one step of a 1-2-5 series, from 0.0001 (code 0) to 5 (code 14);
     * code 15 or any other value gives 0, so every weight decoded with it comes out as 0.
     */
    private double switchK(int K) {
        switch (K) {
            case 0:
                return 0.0001;
            case 1:
                return 0.0002;
            case 2:
                return 0.0005;
            case 3:
                return 0.001;
            case 4:
                return 0.002;
            case 5:
                return 0.005;
            case 6:
                return 0.01;
            case 7:
                return 0.02;
            case 8:
                return 0.05;
            case 9:
                return 0.1;
            case 10:
                return 0.2;
            case 11:
                return 0.5;
            case 12:
                return 1;
            case 13:
                return 2;
            case 14:
                return 5;
        }
        return 0;
    }

    /**
     * Called by the open listener; its reply has function "0605", which handleData ignores.
     */
    private void query() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
               mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // Checksum: 0x05+0x05+0x05 = 0x0F.
        final String command = "000505050F";
        suspendSendThread(command);
    }

    private void setSerialPort(String path, int baudrate) {
        // Each call creates a new manager and overwrites the field, and the listeners below are
        // attached after openSerialPort.
        mSerialPortManager = SerialPortManagerFactory.create(TAG);
        mSerialPortManager.openSerialPort(path, baudrate);
        mSerialPortManager.setOnSerialPortDataListener(new OnSerialPortDataListener() {
            @Override
            public void onDataReceived(byte[] bytes) {
                // Incoming bytes become hex text, and all later parsing works on characters, two
                // per byte.
                final String receiveInfo = HexConverter.bytesToHex(bytes);
                if (isLog) {
                    Log.i(TAG, "onDataReceived: " + receiveInfo);
                }
                handleData(receiveInfo);
            }

            @Override
            public void onDataSent(byte[] bytes) {
            }
        });
        // Success and failure both send the same query, so the outcome of the open is decided only
        // by the weight-frame timeout.
        mSerialPortManager.setOnOpenSerialPortListener(new OnOpenSerialPortListener() {
            @Override
            public void onSuccess(File device) {
                query();
            }

            @Override
            public void onFail(File device, Status status) {
                query();
            }
        });
    }

    /**
     * 处理数据
     * @param command
     */
    private void handleData(final String command) {
        // Anything shorter than four bytes is ignored, does not resume polling, and fires no
        // callback.
        if (command.length() < 8) return;

        // Every reply of four bytes or more resumes the poller 500 ms later, which ends the pause
        // set by suspendSendThread; when the poller is already running, this has no effect.
        new Thread(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            final SendThread sendThread = mSendThread;
            if (sendThread != null) {
                sendThread.setResume();
            }
        }).start();

        // The function code starts at char 2, the second byte; the first byte is the device
        // address.
        if (command.startsWith("0602", 2)) {
            // 一次收到两帧时拆开分别处理
            if (command.length() > 18) {
                // For a 36-char read, each half is one full frame; the remainder is passed
                // whatever its length and must still pass sumCheck.
                String one = command.substring(0, 18);
                String two = command.substring(18);
                onReadWeight(one);
                onReadWeight(two);
            } else if (command.length() == 18) {
                onReadWeight(command);
            }
        } else if (command.startsWith("640605", 2)) {
            // The acknowledgement is not checksummed here, and the listener is cleared so that a
            // repeated acknowledgement calls it only once.
            if (mOperateSuccessListener != null) {
                mOperateSuccessListener.success();
                mOperateSuccessListener = null;
            }
        } else if (command.startsWith("642E05", 2)) {
            if (mOperateSuccessListener != null) {
                mOperateSuccessListener.success();
                mOperateSuccessListener = null;
            }
        } else if (command.startsWith("062E", 2)) {
            // The identify code is byte 3, delivered as 0..255.
            int di = Integer.parseInt(command.substring(6, 8), 16);
            if (mOnScaleResult != null) {
                mOnScaleResult.readIdentify(di);
            }
        } else if (command.startsWith("642405", 2)) {
            if (mOperateSuccessListener != null) {
                mOperateSuccessListener.success();
                mOperateSuccessListener = null;
            }
        } else if (command.startsWith("0605", 2)) {
            // 无需处理
        } else if (command.startsWith("0623", 2)) {
            // K is the high hex digit of byte 3; "0623" replies to both readParam and
            // getSensorParam.
            int K = Integer.parseInt(command.substring(6, 7), 16);
            mDi = switchK(K);
            Log.d(TAG, "mDi: " + mDi);
            if (mOperateSuccessListener != null) {
                mOperateSuccessListener.success();
                mOperateSuccessListener = null;
            }
        } else if (command.startsWith("642505", 2)) {
            if (mOperateSuccessListener != null) {
                mOperateSuccessListener.success();
                mOperateSuccessListener = null;
            }
        }
    }

    /**
     * Fires waitTime after the open. If no valid weight frame has arrived by then, the port is
     * closed and the listener, when there is one, gets false.
     */
    public Runnable runnable = () -> {
        Log.d(TAG, "openFlag: " + openFlag);
        if (!openFlag) {
            try {
                // If no manager exists, closeScale reports ERR_001 through mOnScaleResult instead
                // of throwing.
                closeScale();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mCheckPortListener != null) {
                mCheckPortListener.result(false);
            }
        }
    };

    /**
     * 打开称 过滤 有返回数据 打开回调
     *
     * @param port              串口路径
     * @param baudrate          波特率
     * @param waitTime          超时时间
     * @param checkPortListener 监听回调 超时 | 打开成功 ValueCallback
     */
    private void openScaleInternal(String port, int baudrate, long waitTime, CheckPortListener checkPortListener) {
        SerialPortUtil.getInstance();
        // Cleared before the timeout is posted, so a true value left from an earlier open or
        // config cannot suppress this timeout.
        openFlag = false;
        this.mCheckPortListener = checkPortListener;
        // The timer starts before the port is opened, so waitTime also counts the time the open
        // takes.
        mHandler.postDelayed(runnable, waitTime);

        // Sets the PI6 function and makes DATA_PATH writable, so write485 and read485 can write to
        // it without root.
        RootCmd.execRootCmd("echo PI6 1 > " + FUNC_PATH);
        RootCmd.execRootCmd("chmod 777 " + DATA_PATH);
        setSerialPort(port, baudrate);
        // The first weight request goes out 200 ms after the open; its first valid reply is what
        // marks the open as successful.
        mHandler.postDelayed(this::readWeight, 200);
    }

    /**
     * Inner, non-static poller that uses the outer mSerialPortManager; it exists only between
     * startContinuousRead and stopContinuousRead.
     */
    public class SendThread extends Thread {

        /**
         * Starts suspended: the thread waits in run until setResume clears the flag and notifies
         * it.
         */
        public volatile boolean suspendFlag = true;
        public String command = "000502050C";

        private SendThread() {
        }

        @Override
        public void run() {
            super.run();

            // Each pass waits while suspended, then sends one frame, then sleeps.
            while (!isInterrupted()) {
                synchronized (this) {
                    while (suspendFlag) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            // stopContinuousRead ends the thread.
                            return;
                        }
                    }
                }
                write485();
                // The command is sent as it stands with no checksum added, so it must already end
                // in a valid checksum byte.
                mSerialPortManager.sendBytes(HexConverter.hexToBytes(command));
                read485();
                try {
                    // While resumed, this gives one request about every 200 ms plus the send time.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /**
         * Not synchronized and does not notify, so it only takes effect at the next check of the
         * flag in run.
         */
        public void setSuspendFlag() {
            this.suspendFlag = true;
        }

        /**
         * Holding the monitor lets notify wake the wait in run.
         */
        public synchronized void setResume() {
            this.suspendFlag = false;
            notify();
        }

        /**
         * The new frame is picked up on the next poll.
         */
        public synchronized void setCommand(String command) {
            this.command = command;
        }
    }

    /**
     * 打开称 默认五秒没返回数据 打开回调
     *
     * @param port              串口路径
     * @param baudrate          波特率
     * @param checkPortListener 监听回调 超时 | 打开成功 ValueCallback
     */
    public void openScale(String port, int baudrate, CheckPortListener checkPortListener) {
        // Same as config-free opening with DEFAULT_WAIT_TIME of 5000 ms.
        openScaleInternal(port, baudrate, DEFAULT_WAIT_TIME, checkPortListener);
    }

    /**
     * 配置秤 超时时间内没返回数据 失败回调
     *
     * @param port              串口路径
     * @param baudrate          波特率
     * @param waitTime          超时时间
     * @param checkPortListener 监听回调 超时 | 打开成功 ValueCallback
     */
    public void config(String port, int baudrate, long waitTime, CheckPortListener checkPortListener) {
        // config uses SerialPortUtil with its own handler and timeout, not mSerialPortManager.
        // Success is a reply with function "6410" and a valid checksum, after which that port is
        // closed. It shares openFlag with openScale, and clears it first as openScale does.
        openFlag = false;
        // The Handler is built on the calling thread, which therefore needs a Looper, as the
        // constructor's does.
        final SerialPortUtil serialPortUtil = SerialPortUtil.getInstance();
        final Handler handler = new Handler();
        final Runnable runnable = () -> {
            if (!openFlag) {
                try {
                    serialPortUtil.closeSerialPort();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (checkPortListener != null) {
                    checkPortListener.result(false);
                }
            }
        };
        serialPortUtil.setPath(port);
        serialPortUtil.setBaudrate(baudrate);
        // 秤配置解析
        serialPortUtil.setSerilaPortResult(comBean -> {
            // Unlike setSerialPort's listener, this parser checks the checksum before it looks at
            // the function code.
            final String command = HexConverter.bytesToHex(comBean.bRec);
            Log.d(TAG, "get: " + command);
            if (sumCheck(command)) {
                if (checkPortListener != null && command.startsWith("6410", 2)) {
                    openFlag = true;
                    checkPortListener.result(true);
                    handler.removeCallbacks(runnable);
                    try {
                        serialPortUtil.closeSerialPort();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // As in openScaleInternal, the timer starts before the port opens.
        handler.postDelayed(runnable, waitTime);
        RootCmd.execRootCmd("echo PI6 1 > " + FUNC_PATH);
        RootCmd.execRootCmd("chmod 777 " + DATA_PATH);
        try {
            // If the port cannot be opened for lack of permission, false is reported at once and
            // the timeout is removed, so the listener is not called twice.
            serialPortUtil.startSerialPort(SerialPortUtil.READ_SLEEP_MODE, 200L);
            handler.postDelayed(() -> {
                // Checksum: 0x63+0x10+0x0F = 0x82.
                String readWeight = "0063100F82";
                write485();
                serialPortUtil.sendData(readWeight);
                read485();
            }, 200);
        } catch (SecurityException e) {
            e.printStackTrace();
            if (checkPortListener != null) checkPortListener.result(false);
            handler.removeCallbacks(runnable);
        }

    }

    /**
     * 关闭秤
     */
    public void closeScale() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // Only the port is closed: mSerialPortManager stays set, so later commands pass the null
        // check, and any SendThread keeps running until stopContinuousRead.
        mSerialPortManager.closeSerialPort();
    }

    /**
     * 读取传感器参数  485
     */
    public void getSensorParam() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // Sent directly, without pausing the polling thread.
        final String readWeight = "000523052D";
        write485();
        // The "0623" reply updates mDi, and with no listener set nothing else happens.
        mSerialPortManager.sendBytes(HexConverter.hexToBytes(readWeight));
        read485();
    }


    /**
     * 读取重量 485第一地址
     */
    public void readWeight() {
        // This null-manager guard recurs in each public command, which reports ERR_001 and sends
        // nothing when openScale has not run yet.
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
               mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // The same frame the poller sends by default; checksum 0x05+0x02+0x05 = 0x0C.
        final String command = "000502050C";
        suspendSendThread(command);
    }

    /**
     * 置零 485
     *
     * @param operateSuccessListener
     */
    public void zero(OperateSuccessListener operateSuccessListener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
               mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // Checksum 0x63+0x06+0x03 = 0x6C; the acknowledgement is "640605", the same as for tare.
        final String command = "006306036C";
        suspendSendThread(command);
        // The listener is stored after the send is started, and whichever listener is stored when
        // an acknowledgement arrives is the one called.
        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 置零 485地址set
     *
     * @param operateSuccessListener
     */
    public void zeroTwo(OperateSuccessListener operateSuccessListener, int address) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // The address is appended as unpadded decimal text, which is then read as hex (one digit
        // with a leading 0). So 0–99 form a whole address byte, and address 10 goes out as 0x10.
        final String command = address + "630603";
        suspendSendThread(command + sumHex(command));
        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 参数采集 485
     *
     * @param operateSuccessListener
     */
    public void readParam(OperateSuccessListener operateSuccessListener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // Same frame as getSensorParam, but sent through suspendSendThread; the "0623" reply sets
        // mDi and then calls the listener.
        final String command = "000523052D";
        suspendSendThread(command);
        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 参数采集 485地址set
     *
     * @param operateSuccessListener
     */
    public void readParamTwo(OperateSuccessListener operateSuccessListener, int address) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // Example: address 12 gives "12052305" with checksum 0x12+0x05+0x23+0x05 = 0x3F.
        final String command = address + "052305";
        suspendSendThread(command + sumHex(command));
        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 量程校验 485
     *
     * @param operateSuccessListener
     */
    public void rangeCalibration(OperateSuccessListener operateSuccessListener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // Equals rangeCalibrationValue(20) at the default mDi: 20 / 0.001 = 20000 = 0x004E20, and
        // 0x63+0x25+0x00+0x4E+0x20 = 0xF6; the acknowledgement is "642505".
        final String command = "006325004E20F6";
        suspendSendThread(command);
        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 量程校验 485
     *
     * @param rangeValue             校验值
     * @param operateSuccessListener
     */
    public void rangeCalibrationValue(int rangeValue, OperateSuccessListener operateSuccessListener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }

        // Converts the value into divisions, truncating, with mDi from the last "0623" reply, or
        // 0.001 if none has arrived. It is then written as six hex digits, e.g. 20 becomes
        // "004e20".
        rangeValue = (int) (rangeValue / mDi);
        final String X = String.format("%06x", rangeValue);
        final String command = "006325" + X;
        suspendSendThread(command + sumHex(command));
        Log.d(TAG, "rangeCalibrationValue: " + command + sumHex(command));

        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 量程校验 485地址set
     *
     * @param rangeValue             校验值
     * @param operateSuccessListener
     */
    public void rangeCalibrationValueTwo(int rangeValue, OperateSuccessListener operateSuccessListener, int address) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }

        rangeValue = (int) (rangeValue / mDi);
        final String X = String.format("%06x", rangeValue);
        // Same conversion as rangeCalibrationValue, with the decimal address text in place of the
        // leading "00".
        final String command = address + "6325" + X;
        suspendSendThread(command + sumHex(command));
        Log.d(TAG, "rangeCalibrationValue: " + command + sumHex(command));

        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 去皮 485
     *
     * @param operateSuccessListener
     */
    public void tare(OperateSuccessListener operateSuccessListener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // Checksum 0x63+0x06+0x01 = 0x6A.
        final String command = "006306016A";
        suspendSendThread(command);
        mOperateSuccessListener = operateSuccessListener;
    }


    /**
     * 去皮 485地址set
     *
     * @param operateSuccessListener
     */
    public void tareTwo(OperateSuccessListener operateSuccessListener, int address) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // Example: address 10 gives "10630601" with checksum 0x10+0x63+0x06+0x01 = 0x7A.
        final String command = address + "630601";
        suspendSendThread(command + sumHex(command));
        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 快速滤波  485
     *
     * @param operateSuccessListener
     * @param value                  滤波速度
     */
    public void fastFilter(OperateSuccessListener operateSuccessListener, int value) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }

        // The value is written as decimal text after the "0", so 0..9 fill one byte, e.g. value 3
        // gives "0063240309" with checksum 0x63+0x24+0x03+0x09 = 0x93; the acknowledgement is
        // "642405".
        final String command = "0063240" + value + "09";

        suspendSendThread(command + sumHex(command));
        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 快速滤波  485地址set
     *
     * @param operateSuccessListener
     * @param value                  滤波速度
     */
    public void fastFilterTwo(OperateSuccessListener operateSuccessListener, int address, int value) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // Same layout as fastFilter, with the decimal address text in place of "00".
        final String command = address + "63240" + value + "09";
        suspendSendThread(command + sumHex(command));
        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 设置参数 485
     *
     * @param operateSuccessListener
     * @param divisionValue          分度值
     * @param speedValue             速度
     * @param range                  量程
     */
    public void setParam(OperateSuccessListener operateSuccessListener, int divisionValue, int speedValue, int range) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // The division code is one hex digit and the speed one decimal digit, and they share a
        // byte. The range is converted into divisions by switchK of that code. Example: code 3,
        // speed 1 and range 30 give "0063233109" followed by "007530", since 30 / 0.001 = 30000.
        final String command = "006323" + String.format("%x", divisionValue) + speedValue + "09" + String.format("%06x", (int) (range / switchK(divisionValue)));
        suspendSendThread(command + sumHex(command));
        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 设置参数 485地址set
     *
     * @param operateSuccessListener
     * @param divisionValue          分度值
     * @param speedValue             速度
     * @param range                  量程
     */
    public void setParam(OperateSuccessListener operateSuccessListener, int address, int divisionValue, int speedValue, int range) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // Same frame as the other setParam, with the decimal address text in place of "00".
        final String command = address + "6323" + String.format("%x", divisionValue) + speedValue + "09" + String.format("%06x", (int) (range / switchK(divisionValue)));
        suspendSendThread(command + sumHex(command));
        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 读简化识别码 485
     */
    public void readIdentify() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // Checksum 0x05+0x2E+0x05 = 0x38; the reply "062E" reaches mOnScaleResult.readIdentify.
        final String command = "00052E0538";
        suspendSendThread(command);
    }

    /**
     * 读简化识别码 485地址 set
     */
    public void readIdentifyTwo(int address) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // Example: address 10 gives "10052E05" with checksum 0x10+0x05+0x2E+0x05 = 0x48.
        final String command = address + "052E05";
        suspendSendThread(command + sumHex(command));
    }

    /**
     * 设置识别码 485
     */
    public void setIdentify(int rate, OperateSuccessListener operateSuccessListener) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // The value is checked after the manager check, so with no manager only ERR_001 is
        // reported.
        if (rate < 0 || rate > 99) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_004);
            }
            return;
        }
        // The rate is written as two hex digits, e.g. 15 becomes "0f" and the checksum is
        // 0x63+0x2E+0x0F = 0xA0; the acknowledgement is "642E05".
        final String command = "00632E" + String.format("%02x", rate);
        suspendSendThread(command + sumHex(command));
        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 设置识别码 485地址set参数
     *
     * @param rate
     */
    public void setIdentifyTwo(int rate, OperateSuccessListener operateSuccessListener, int address) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        if (rate < 0 || rate > 99) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_004);
            }
            return;
        }
        // Same frame as setIdentify, with the decimal address text in place of "00".
        final String command = address + "632E" + String.format("%02x", rate);
        suspendSendThread(command + sumHex(command));
        mOperateSuccessListener = operateSuccessListener;
    }

    /**
     * 开始连续读取 不需要时需要关闭避免消耗cpu
     */
    public void startContinuousRead() {
        // The thread uses mSerialPortManager directly, so this guard keeps the poller from
        // starting with no port manager.
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // A new thread is made on every call, after the running one is ended. It is resumed before
        // start, so its first poll goes out without waiting for a reply. A fresh thread is in state
        // NEW, so the check always passes.
        stopContinuousRead();
        mSendThread = new SendThread();
        mSendThread.setResume();
        if (mSendThread.getState() != Thread.State.RUNNABLE) {
            mSendThread.start();
        }
    }

    /**
     * 停止连续读取 减轻cpu不必要的消耗
     */
    public void stopContinuousRead() {
        // Needs a manager even to stop a thread, so with no manager this reports ERR_001 and
        // leaves mSendThread as it is.
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null) {
                mOnScaleResult.fail(ERR_001);
            }
            return;
        }
        // The flag is set before the interrupt, which ends the thread in its wait or sleep.
        if (mSendThread != null) {
            mSendThread.setSuspendFlag();
            mSendThread.interrupt();
            mSendThread = null;
        }
    }

}
