/*
 * Drives devices at addresses 0 to 255 on one serial port, sending five-byte hex commands and
 * turning reply frames into ad, weight and info callbacks. openScale first probes the port with
 * SerialPortUtil and, when a framed reply arrives, reopens it through SerialPortManager, whose
 * data listener feeds handleData. Continuous weight reads run one SendThread per address, kept in
 * mSendThreadMap. One-shot commands pause that thread through suspendSendThread and record the
 * address in suspendAddresses, and the next AA reply clears those addresses and resumes their
 * threads. Each command method other than openScale reports fail("need init") before a port is
 * opened.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.os.Handler;
import android.util.Log;

import com.selvivo.tzc.dewoserialport.util.SerialPortUtil;
import com.kongqw.serialportlibrary.SerialPortManager;
import com.kongqw.serialportlibrary.listener.OnSerialPortDataListener;
import com.zennetra.wbintelligenthardwaresdk.interf.CheckPortListener;
import com.zennetra.wbintelligenthardwaresdk.model.ComBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import scale.serial.port.util.SerialPortManagerFactory;
import sdk.hardware.serial.util.HexConverter;

public class TTLScale {
    private static final String TAG = TTLScale.class.getSimpleName();
    private final OnScaleResult mOnScaleResult;
    private SerialPortManager mSerialPortManager;
    /**
     * The addresses whose continuous read is paused while a one-shot command awaits a reply.
     */
    private final Set<Integer> suspendAddresses = ConcurrentHashMap.newKeySet();
    /**
     * Maps an address to its continuous-read thread; startContinuousRead stops any previous thread
     * first, so each address has at most one.
     */
    private final Map<Integer, SendThread> mSendThreadMap;
    //是否打开秤
    private boolean openFlag = false;

    public interface OnScaleResult {
        void ad(int address, int adValue);

        void weight(int address, int weight);

        void info(int address, int targetAddress);

        void fail(String reason);
    }

    public TTLScale(OnScaleResult listener) {
        mOnScaleResult = listener;
        mSendThreadMap = new HashMap<>();
    }

    /**
     * Closes any port this object opened before, so only one SerialPortManager is live. Each
     * received chunk is parsed on its own with no buffering, so a reply frame must arrive in one
     * chunk.
     */
    private void setSerialPort(String path, int baudRate) {
        if (mSerialPortManager != null) mSerialPortManager.closeSerialPort();
        mSerialPortManager = SerialPortManagerFactory.create(TAG);
        mSerialPortManager.openSerialPort(path, baudRate);
        mSerialPortManager.setOnSerialPortDataListener(new OnSerialPortDataListener() {
            @Override
            public void onDataReceived(byte[] bytes) {
                String hexStr = HexConverter.bytesToHex(bytes);
                Log.i(TAG, "setSerialPort: " + hexStr);
                handleData(hexStr);
            }

            @Override
            public void onDataSent(byte[] bytes) {

            }
        });

    }

    /**
     * A chunk must end with FF to be used at all; the byte after AA selects the frame type.
     */
    private void handleData(String hexStr) {
        //校验最后一位
        if (!hexStr.endsWith("FF")) {
            return;
        }
        // Any frame starting AA ends every pause, whatever its type or address, and each thread
        // restarts 500 ms later. This runs before parsing, so the same frame is still parsed
        // below.
        if (hexStr.startsWith("AA")) {
            // Removing while iterating works because the set is a concurrent key set.
            for (int address : suspendAddresses) {
                suspendAddresses.remove(address);
                new Thread(() -> {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    SendThread sendThread = mSendThreadMap.get(address);
                    if (sendThread != null) {
                        sendThread.setResume();
                    }
                }).start();
            }
        }
        // AD reply layout by hex character: 2-3 type, 4-5 address, 6-7 a second header byte, 8-13
        // three value bytes, 14-17 a two-byte sum of the six bytes from the type on. Example: for
        // AAA101A00010000152FF, A1+01+A0+00+10+00 is 338, which is 0152, so ad(1, 4096) is
        // reported.
        if (hexStr.startsWith("AAA1")) {
            //读取AD返回正确数据
            int headAddress1 = Integer.parseInt(hexStr.substring(2, 4), 16);
            int actualAddress = Integer.parseInt(hexStr.substring(4, 6), 16);
            int headAddress2 = Integer.parseInt(hexStr.substring(6, 8), 16);
            int result1 = Integer.parseInt(hexStr.substring(8, 10), 16);
            int result2 = Integer.parseInt(hexStr.substring(10, 12), 16);
            int result3 = Integer.parseInt(hexStr.substring(12, 14), 16);
            int verify1 = Integer.parseInt(hexStr.substring(14, 16), 16);
            int verify2 = Integer.parseInt(hexStr.substring(16, 18), 16);
            int verify = headAddress1 + actualAddress + headAddress2 + result1 + result2 + result3;
            //接收校验数据
            int verify3 = verify1 * 256 + verify2;


            if (verify == verify3) {
                //输出AD值
                int adValue = result1 * 65536 + result2 * 256 + result3;
                if (mOnScaleResult != null)
                    mOnScaleResult.ad(actualAddress, adValue);

            }

        } else if (hexStr.startsWith("AAA3")) { //返回重量
            //校验是否正负数, 00代表正数
            boolean radioSize = hexStr.startsWith("00", 6);
            // Weight reply: the byte at hex characters 6-7 is a sign, 00 meaning positive and any
            // other value negative, and characters 8-13 are a 24-bit magnitude. Example:
            // AAA30101000064FF reports weight(1, -100).
            int actualAddress = Integer.parseInt(hexStr.substring(4, 6), 16);
            int result1 = Integer.parseInt(hexStr.substring(8, 10), 16);
            int result2 = Integer.parseInt(hexStr.substring(10, 12), 16);
            int result3 = Integer.parseInt(hexStr.substring(12, 14), 16);
            int result = result1 * 65536 + result2 * 256 + result3;

            //赋予对应的符号
            if (mOnScaleResult != null) {
                if (radioSize)
                    mOnScaleResult.weight(actualAddress, result);
                else
                    mOnScaleResult.weight(actualAddress, -result);
            }


        } else if (hexStr.startsWith("AAF1")) {
            // Info reply: the address is at hex characters 4-5 and the target address at 8-9; no
            // sum is compared.
            int actualAddress = Integer.parseInt(hexStr.substring(4, 6), 16);
            int targetAddress = Integer.parseInt(hexStr.substring(8, 10), 16);
            if (mOnScaleResult != null)
                mOnScaleResult.info(actualAddress, targetAddress);
        }
    }

    /**
     * With a continuous read on this address, the thread is paused, the pause lasts 500 ms so it
     * stops sending, the address is marked as awaiting a reply, and then the command is sent.
     * Without one, the command is sent at once and suspendAddresses is left alone.
     */
    private void suspendSendThread(final int address, String command) {

        SendThread sendThread = mSendThreadMap.get(address);
        if (sendThread != null) {
            sendThread.setSuspendFlag();
            //延时控制
            new Thread(() -> {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The address is recorded only after the wait, just before sending, so a reply to
                // the paused loop's last read that arrives during the wait cannot resume it early.
                suspendAddresses.add(address);

                mSerialPortManager.sendBytes(HexConverter.hexToBytes(command));
            }).start();
        } else {
            mSerialPortManager.sendBytes(HexConverter.hexToBytes(command));
        }

    }

    /**
     * Probes the port: it opens it with SerialPortUtil, sends F1F2F3F4F5 after 200 ms and waits 3
     * s for a chunk that starts with AA and ends with FF. On such a chunk it reports true, cancels
     * the timeout, closes the probe and reopens the port through setSerialPort. On timeout it
     * reports false and closes the probe. The probe only succeeds with a non-null listener.
     * Handler needs a Looper on the calling thread.
     */
    public void openScale(String port, int baudRate, CheckPortListener listener) {
        openFlag = false;
        SerialPortUtil serialPortUtil = SerialPortUtil.getInstance();

        //如果在规定时间内没有回调，认为端口不正确
        Handler handler = new Handler();
        Runnable runnable = () -> {
            if (!openFlag) {
                if (listener != null) {
                    listener.result(false);
                }
                try {
                    serialPortUtil.closeSerialPort();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        serialPortUtil.setPath(port);
        serialPortUtil.setBaudrate(baudRate);

        serialPortUtil.setSerilaPortResult((ComBean comBean) -> {

            String hexStr = HexConverter.bytesToHex(comBean.bRec);
            Log.i(TAG, "openScale: " + hexStr);
            if (hexStr.startsWith("AA") && hexStr.endsWith("FF")) {
                if (listener != null) {

                    openFlag = true;
                    listener.result(true);
                    handler.removeCallbacks(runnable);

                    try {
                        serialPortUtil.closeSerialPort();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    setSerialPort(port, baudRate);
                }
            }


        });
        handler.postDelayed(runnable, 3000);
        try {
            serialPortUtil.startSerialPort(SerialPortUtil.READ_SLEEP_MODE, 200L);
            //发送指令
            handler.postDelayed(() -> {
                String command = "F1F2F3F4F5";
                serialPortUtil.sendData(command);
            }, 200);

        } catch (SecurityException e) {
            e.printStackTrace();
            if (listener != null)
                listener.result(false);
            handler.removeCallbacks(runnable);
        }


    }

    public void closeScale() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail("need init");
            return;
        }
        mSerialPortManager.closeSerialPort();
        // Iterates over a copy because stopContinuousRead removes entries from the map.
        for (Map.Entry<Integer, SendThread> entry : new ArrayList<>(mSendThreadMap.entrySet())) {
            stopContinuousRead(entry.getKey());
        }
    }

    public void getInfo() {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail("need init");
            return;
        }
        // Sends the same query as the openScale probe; an AAF1 reply reaches info.
        String command = "F1F2F3F4F5";
        mSerialPortManager.sendBytes(HexConverter.hexToBytes(command));
    }

    public void readAD(int address) {
        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail("need init");
            return;
        }
        // Out-of-range addresses are sent to address 0 without notice; every per-address command
        // except correction applies the same rule.
        if (address < 0 || address > 255) {
            address = 0;
        }
        //获取校验码
        int X = HexConverter.hexToInt("A1") ^ address ^ HexConverter.hexToInt("A0") ^ HexConverter.hexToInt("A2");
        String command = String.format("%02x%02x%02x%02x%02x", HexConverter.hexToInt("A1"), address, HexConverter.hexToInt("A0"), HexConverter.hexToInt("A2"), X);

        suspendSendThread(address, command);

    }

    public void readWeight(int address) {


        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail("need init");
            return;
        }

        if (address < 0 || address > 255) {
            address = 0;
        }

        // For address 0 this XOR is A5, giving a300a2a4a5, the same bytes as the SendThread
        // default command.
        int X = HexConverter.hexToInt("A3") ^ address ^ HexConverter.hexToInt("A2") ^ HexConverter.hexToInt("A4");
        String command = String.format("%02x%02x%02x%02x%02x", HexConverter.hexToInt("A3"), address, HexConverter.hexToInt("A2"), HexConverter.hexToInt("A4"), X);
        suspendSendThread(address, command);
    }

    public void startContinuousRead(int address) {

        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail("need init");
            return;
        }
        if (address < 0 || address > 255) {
            address = 0;
        }

        // Same weight query as readWeight, but repeated by the thread instead of sent once.
        int X = HexConverter.hexToInt("A3") ^ address ^ HexConverter.hexToInt("A2") ^ HexConverter.hexToInt("A4");
        String command = String.format("%02x%02x%02x%02x%02x", HexConverter.hexToInt("A3"), address, HexConverter.hexToInt("A2"), HexConverter.hexToInt("A4"), X);

        // A read already running on this address is ended first. Command and resume are set
        // before start, so the first loop sends at once and then every 100 ms.
        stopContinuousRead(address);
        SendThread sendThread = new SendThread();
        sendThread.setCommand(command);
        sendThread.setResume();
        sendThread.start();

        mSendThreadMap.put(address, sendThread);
    }

    public void stopContinuousRead(int address) {

        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail("need init");
            return;
        }

        // Clamped like the senders, so stopping an out-of-range address stops address 0.
        if (address < 0 || address > 255) {
            address = 0;
        }

        SendThread sendThread = mSendThreadMap.get(address);

        if (sendThread != null) {
            // Ends the thread and drops it from the map. Later one-shot commands on this address
            // are then sent without pausing.
            sendThread.setSuspendFlag();
            // The interrupt makes a pending wait or sleep return from run, or otherwise ends the
            // loop at its next isInterrupted check.
            sendThread.interrupt();
            //停止了再从集合中去除
            mSendThreadMap.remove(address);
        }
    }

    public void zero(int address) {

        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail("need init");
            return;
        }

        if (address < 0 || address > 255) {
            address = 0;
        }

        // For address 0, AA^A9^AB is A8, giving aaa9aba8.
        int X = HexConverter.hexToInt("AA") ^ address ^ HexConverter.hexToInt("A9") ^ HexConverter.hexToInt("AB");
        String command = String.format("%02x%02x%02x%02x%02x", HexConverter.hexToInt("AA"), address, HexConverter.hexToInt("A9"), HexConverter.hexToInt("AB"), X);
        suspendSendThread(address, command);
    }

    public void tare(int address) {

        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail("need init");
            return;
        }

        if (address < 0 || address > 255) {
            address = 0;
        }

        // For address 0, AB^AA^AC is AD, giving abaaacad.
        int X = HexConverter.hexToInt("AB") ^ address ^ HexConverter.hexToInt("AA") ^ HexConverter.hexToInt("AC");
        String command = String.format("%02x%02x%02x%02x%02x", HexConverter.hexToInt("AB"), address, HexConverter.hexToInt("AA"), HexConverter.hexToInt("AC"), X);
        suspendSendThread(address, command);

    }

    public void cancelTare(int address) {


        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail("need init");
            return;
        }

        if (address < 0 || address > 255) {
            address = 0;
        }

        // For address 0, AC^AB^AD is AA, giving acabadaa.
        int X = HexConverter.hexToInt("AC") ^ address ^ HexConverter.hexToInt("AB") ^ HexConverter.hexToInt("AD");
        String command = String.format("%02x%02x%02x%02x%02x", HexConverter.hexToInt("AC"), address, HexConverter.hexToInt("AB"), HexConverter.hexToInt("AD"), X);
        suspendSendThread(address, command);

    }

    public void correction(int address, int weight) {

        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail("need init");
            return;
        }

        // The weight is split into a high byte and a low byte, so it must lie in 0 to 65535; 1000
        // gives 03 and E8. Unlike the other per-address commands, the address is not clamped and
        // the command goes out directly, so a continuous read on that address keeps running.
        int data0 = weight / 256;
        int data1 = weight % 256;

        int X = HexConverter.hexToInt("AD") ^ address ^ data0 ^ data1;
        String command = String.format("%02x%02x%02x%02x%02x", HexConverter.hexToInt("AD"), address, data0, data1, X);
        mSerialPortManager.sendBytes(HexConverter.hexToBytes(command));

    }

    public void inputParam(int address, int averageFilter) {

        if (mSerialPortManager == null) {
            if (mOnScaleResult != null)
                mOnScaleResult.fail("need init");
            return;
        }

        if (address < 0 || address > 255) {
            address = 0;
        }

        //平均滤波值，超出范围时取10
        if (averageFilter < 0 || averageFilter > 50) {
            averageFilter = 10;
        }

        // For address 0 and filter 10, FA^00^03^0A is F3, giving fa00030af3; the 3 is a fixed byte
        // in every such command.
        int X = HexConverter.hexToInt("FA") ^ address ^ 3 ^ averageFilter;
        String command = String.format("%02x%02x%02x%02x%02x", HexConverter.hexToInt("FA"), address, 3, averageFilter, X);
        mSerialPortManager.sendBytes(HexConverter.hexToBytes(command));

    }

    /**
     * While not suspended, sends command about every 100 ms. While suspended, it waits on its own
     * monitor until setResume notifies it. An interrupt ends it.
     */
    public class SendThread extends Thread {

        /**
         * Starts true, so a new thread waits until setResume is called. It is volatile so the loop
         * sees changes made on other threads. setSuspendFlag takes effect only when the loop next
         * reaches the wait, after its current send and sleep.
         */
        public volatile boolean suspendFlag = true;
        /**
         * The default equals readWeight for address 0, and startContinuousRead replaces it before
         * start.
         */
        public String command = "A300A2A4A5";

        private SendThread() {
        }

        @Override
        public void run() {
            // Thread.run does nothing here because no Runnable was passed.
            super.run();
            while (!SendThread.this.isInterrupted()) {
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
                // The send runs outside the monitor, so setResume and setCommand are not blocked
                // while it runs.
                mSerialPortManager.sendBytes(HexConverter.hexToBytes(command));
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public void setSuspendFlag() {
            this.suspendFlag = true;
        }

        /**
         * Synchronized because notify needs this monitor, the same one run waits on.
         */
        public synchronized void setResume() {
            this.suspendFlag = false;
            notify();
        }

        public synchronized void setCommand(String str) {
            this.command = str;
        }
    }

}
