/*
 * Wraps one shared SensorScale in static methods so callers can drive a serial weighing scale and
 * get results through a single Listener. init or config checks the board model, builds a fresh
 * scale in initScale and opens mDevicePort at the 485 baud rate. Every command method, including
 * getWeight, readIdentify and start/stopContinuousRead, needs init or config to have run first,
 * because mSensorScale is only assigned in initScale. Each command forwards to SensorScale with a
 * callback that logs and posts the matching Listener call to the UI thread. Weight and identify
 * results arrive through the OnScaleResult built in initScale rather than through per-call
 * callbacks.
 */
package com.zenleto;

import android.os.Build;
import android.util.Log;

import com.blankj.utilcode.util.ThreadUtils;
import com.zennetra.wbintelligenthardwaresdk.api.SensorScale;

public class Weigher {

    private static String TAG = Weigher.class.getSimpleName();

    public final static int STATE_UNSTABLE = 0;
    public final static int STATE_STABLE = 1;
    public final static int STATE_OVER_WEIGHT = 2;

    public final static int ERR_001 = 1001;
    public final static int ERR_002 = 1002;
    public final static int ERR_003 = 1003;
    public final static int ERR_004 = 1004;

    /**
     * Reported through onFail by init and config when Build.MODEL is pcb_941.
     */
    public final static int ERR_PCB_NOT_SUPPORT = 2000;

    /**
     * Only onFail is called directly on whatever thread triggers it; every other callback is
     * posted through ThreadUtils.runOnUiThread.
     */
    public interface Listener {
        void onInit(boolean connected);
        void onZero();
        void onTare();
        void onSetIdentify();
        void onGetWeight(int address, int state, int weight);
        void onReadIdentify(int rate);
        void onFail(int errCode);
        void onFastFilter();
        void onReadParam();
        void onRangCal();
        void onSetParam();
    }

    /**
     * These three fields are static, so the process has one scale, one connection flag and one
     * listener, and every method reads and replaces them.
     */
    private static SensorScale mSensorScale;
    private static String mDevicePort = "/dev/ttyS4";
    private static boolean mConnect = false;

    private static Listener mListener = null;

    public static void init() {
        // This check runs before System.init and before any scale is built, so mSensorScale keeps
        // whatever it held before (null on first use) and onFail runs on the caller's thread.
        if("pcb_941".equals(Build.MODEL)) {
            Log.w(TAG, "pcb not support, " + Build.MODEL);
            if(mListener != null) {
                mListener.onFail(ERR_PCB_NOT_SUPPORT);
            }
            return;
        }
        com.t507.System.init();
        initScale();

        if("pcb_908".equals(Build.MODEL)) {
            mDevicePort = "/dev/ttyS4";
        }
        // mConnect is set from the open callback, and the posted runnable reads mConnect when it
        // runs, so an unInit that lands in between makes onInit report false.
        mSensorScale.openScale(mDevicePort, SensorScale.BAUD_485, connect -> {
            mConnect = connect;
            Log.d(TAG, "init " + mConnect);
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onInit(mConnect);
                    }
                }
            });
        });
    }

    /**
     * If closeScale throws, for example because no scale was built yet, the exception is printed
     * and mConnect keeps its old value.
     */
    public static void unInit() {
        try {
            mSensorScale.closeScale();
            mConnect = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void config() {
        if("pcb_941".equals(Build.MODEL)) {
            Log.w(TAG, "pcb not support, " + Build.MODEL);
            if(mListener != null) {
                mListener.onFail(ERR_PCB_NOT_SUPPORT);
            }
            return;
        }
        com.t507.System.init();
        initScale();

        // The callback is empty, so config never calls onInit and leaves mConnect unchanged,
        // unlike init.
        mSensorScale.config(mDevicePort, SensorScale.BAUD_485, SensorScale.DEFAULT_WAIT_TIME, connect -> {

        });
    }

    /**
     * Returns true as soon as the request is handed to SensorScale; completion is reported later
     * through onZero.
     */
    public static boolean zero() {
        mSensorScale.zero(() -> {
            Log.d(TAG, "zero ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onZero();
                    }
                }
            });
        });
        return true;
    }

    /**
     * Same flow as zero but passes the address to SensorScale; both variants report through
     * onZero, so the listener cannot tell which one finished.
     */
    public static boolean zeroTwo(int address) {
        mSensorScale.zeroTwo(() -> {
            Log.d(TAG, "zero ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onZero();
                    }
                }
            });
        }, address);
        return true;
    }

    /**
     * readParam and readParamTwo both end in onReadParam, and rangeCal, rangeCalValue and
     * rangeCalValueTwo all end in onRangCal.
     */
    public static boolean readParam() {
        mSensorScale.readParam(() -> {
            Log.d(TAG, "read param ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onReadParam();
                    }
                }
            });
        });
        return true;
    }

    public static boolean readParamTwo(int address) {
        mSensorScale.readParamTwo(() -> {
            Log.d(TAG, "read param ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onReadParam();
                    }
                }
            });
        }, address);
        return true;
    }

    public static boolean rangeCal() {
        mSensorScale.rangeCalibration(() -> {
            Log.d(TAG, "rang cal ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onRangCal();
                    }
                }
            });
        });
        return true;
    }

    public static boolean rangeCalValue(int value) {
        mSensorScale.rangeCalibrationValue(value, () -> {
            Log.d(TAG, "rang cal val ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onRangCal();
                    }
                }
            });
        });
        return true;
    }

    public static boolean rangeCalValueTwo(int value, int address) {
        mSensorScale.rangeCalibrationValueTwo(value, () -> {
            Log.d(TAG, "rang cal val ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onRangCal();
                    }
                }
            });
        }, address);
        return true;
    }

    /**
     * No callback is passed; the reading comes back through readWeight in initScale and reaches
     * the listener as onGetWeight.
     */
    public static void getWeight() {
        mSensorScale.readWeight();
    }

    public static void startContinuousRead() {
        mSensorScale.startContinuousRead();
    }

    public static void stopContinuousRead() {
        mSensorScale.stopContinuousRead();
    }

    public static void tare() {
        mSensorScale.tare(() -> {
            Log.d(TAG, "tare ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onTare();
                    }
                }
            });
        });
    }

    public static void tareTwo(int address) {
        mSensorScale.tareTwo(() -> {
            Log.d(TAG, "tare ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onTare();
                    }
                }
            });
        }, address);
    }

    /**
     * The result comes back through readIdentify in initScale and reaches the listener as
     * onReadIdentify.
     */
    public static void readIdentify() {
        mSensorScale.readIdentify();
    }

    public static void readIdentifyTwo(int address) {
        mSensorScale.readIdentifyTwo(address);
    }

    /**
     * 快速滤波
     */
    public static void fastFilter() {
        // Passes speed 0, so this behaves like fastFilter(0).
        mSensorScale.fastFilter(() -> {
            Log.d(TAG, "fast filter ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onFastFilter();
                    }
                }
            });
        }, 0);
    }

    public static void fastFilter(int speed) {
        mSensorScale.fastFilter(() -> {
            Log.d(TAG, "fast filter ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onFastFilter();
                    }
                }
            });
        }, speed);
    }

    /**
     * Passes speed 0 with the given address, matching fastFilterTwo(address, 0).
     */
    public static void fastFilterTwo(int address) {
        mSensorScale.fastFilterTwo(() -> {
            Log.d(TAG, "fast filter ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onFastFilter();
                    }
                }
            });
        }, address, 0);
    }

    public static void fastFilterTwo(int address, int speed) {
        mSensorScale.fastFilterTwo(() -> {
            Log.d(TAG, "fast filter ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onFastFilter();
                    }
                }
            });
        }, address, speed);
    }

    /**
     * The address goes to SensorScale right after the callback, ahead of decimal, speed and
     * maxWeight; the overload below sends no address.
     */
    public static void setParam(int addess, int decimal, int speed, int maxWeight) {
        mSensorScale.setParam(() -> {
            Log.d(TAG, "setParam ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onSetParam();
                    }
                }
            });
        }, addess, decimal, speed, maxWeight);
    }

    public static void setParam(int decimal, int speed, int maxWeight) {
        mSensorScale.setParam(() -> {
            Log.d(TAG, "setParam ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onSetParam();
                    }
                }
            });
        }, decimal, speed, maxWeight);
    }

    public static void setIdentify(int percent) {
        mSensorScale.setIdentify(percent, () -> {
            Log.d(TAG, "setIdentify ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onSetIdentify();
                    }
                }
            });
        });
    }

    public static void setIdentifyTwo(int percent, int address) {
        mSensorScale.setIdentifyTwo(percent, () -> {
            Log.d(TAG, "setIdentify ok");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mListener != null) {
                        mListener.onSetIdentify();
                    }
                }
            });
        }, address);
    }

    /**
     * Passing null stops delivery. Each callback reads mListener when it runs, so a listener set
     * after a request was sent still receives that result.
     */
    public static void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Routes SensorScale results to the listener. Weight and identify results are posted to the UI
     * thread. A scale that init connected is closed before it is replaced.
     */
    private static void initScale() {
        // mConnect is only set true by init's open callback, so a scale built by config alone is
        // replaced here without closeScale.
        if (mConnect) unInit();
        mSensorScale = new SensorScale(new SensorScale.OnScaleResult() {

            @Override
            public void readWeight(int address, int state, double dWeight) {
                if(SensorScale.isLog) {
                    Log.d(TAG, "readWeight, address=" + address + ", value=" + dWeight);
                }
                // Scales the reading by 1000 and truncates toward zero, so 1.2345 becomes 1234.
                int iWeight = (int)(dWeight * 1000);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mListener != null) {
                            mListener.onGetWeight(address, state, iWeight);
                        }
                    }
                });
            }

            @Override
            public void readIdentify(int iRet) {
                ThreadUtils.runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       if(mListener != null) {
                           mListener.onReadIdentify(iRet);
                       }
                   }
                });
            }

            @Override
            public void fail(int iErrCode) {
                // Failures are passed straight to the listener without being posted to the UI
                // thread.
                if(mListener != null) {
                    mListener.onFail(iErrCode);
                }
            }
        });
    }

    /**
     * Sets a static SensorScale flag, so it applies to every scale, including ones initScale
     * builds later.
     */
    public static void setNoPull485Pin(boolean no485Pin) {
        SensorScale.no485Pin = no485Pin;
    }
}
