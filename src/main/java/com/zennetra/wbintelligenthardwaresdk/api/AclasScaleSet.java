/*
 * Wraps an AclasScale on a serial port file, opening it in the constructor and fixing from that
 * attempt whether the wrapper counts as connected. Every later operation runs only when that flag
 * is set; otherwise it logs "scale init failed", and runtime errors from the scale are printed
 * rather than thrown. Scale callbacks are relayed to the caller's AclasScaleListener, with each
 * weight reading copied into a new St_Data.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import norlavio.AclasScale;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class AclasScaleSet {
    private static final String tag = "AclasScale";
    public static final int MODE_WEIGHT = 0;
    public static final int MODE_PRICE = 1;
    public static final int CODE_NEED_UPDATE = -1;
    public static final int NO_DATA_RECEIVE = -2;
    public static final int STREAM_ERROR = -3;
    public static final int DISCONNECT = -4;
    private final AclasScale mAclasScale;
    /**
     * Set once in the constructor and final, so it never changes if the scale connects or drops
     * later.
     */
    private final boolean scaleFlag;


    public AclasScaleSet(String iPort, int iType, final AclasScaleSet.AclasScaleListener listener) {
        AclasScale scale = new AclasScale(new File(iPort), iType, new AclasScale.ScaleListener() {
            public void OnError(int iStatus) {
                listener.OnScaleError(iStatus);
            }

            public void OnDataReceive(AclasScale.WeightData iData) {
                // Each reading reaches the listener as a St_Data copy, not the scale's own
                // WeightData.
                listener.OnDataReceive(new AclasScaleSet.St_Data(iData));
            }

            public void OnReadTare(float fValue, boolean bTol) {
                listener.OnReadTare(fValue, bTol);
            }
        });
        this.mAclasScale = scale;
        // The port is opened, and the scale id read, once here, so the id is known below.
        try {
            scale.openScale();
        } catch (Exception e) {
            // An open failure is only printed; the flag then depends on getScaleId alone.
            e.printStackTrace();
        }
        // TextUtils.isEmpty treats null and an empty id alike, so the flag is true only for a
        // non-empty id.
        this.scaleFlag = !TextUtils.isEmpty(scale.getScaleId());
    }

    /**
     * Reports the constructor's result, not a live check of the port.
     */
    public boolean checkConnect() {
        return this.scaleFlag;
    }

    /**
     * The constructor has opened the port and read the scale id; this only reports a scale that
     * did not open.
     */
    public void open() {
        if (!this.scaleFlag) {
            Log.e("AclasScale", "scale init failed");
        }

    }

    public void close() {
        if (this.scaleFlag) {
            try {
                this.mAclasScale.close();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("AclasScale", "scale init failed");
        }

    }

    public void startRead() {
        if (this.scaleFlag) {
            try {
                this.mAclasScale.startReader();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("AclasScale", "scale init failed");
        }

    }

    public void stopRead() {
        if (this.scaleFlag) {
            try {
                this.mAclasScale.stopReader();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("AclasScale", "scale init failed");
        }

    }

    public void setTare() {
        if (this.scaleFlag) {
            try {
                // Calls enableAck on the scale; no tare request is made here.
                this.mAclasScale.enableAck();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("AclasScale", "scale init failed");
        }

    }

    public void setZero() {
        if (this.scaleFlag) {
            try {
                // Calls disableAck on the scale.
                this.mAclasScale.disableAck();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("AclasScale", "scale init failed");
        }

    }

    public void setPreTare(int iVal) {
        if (this.scaleFlag) {
            try {
                this.mAclasScale.requestPreTare(iVal);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("AclasScale", "scale init failed");
        }

    }

    public void getTareValue() {
        if (this.scaleFlag) {
            try {
                // Calls requestWeight and returns nothing; no value is read back here.
                this.mAclasScale.requestWeight();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("AclasScale", "scale init failed");
        }

    }

    public int getFullWeightAd() {
        if (this.scaleFlag) {
            try {
                return this.mAclasScale.readFullWeight();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("AclasScale", "scale init failed");
        }

        // Reached both when the flag is false and when readFullWeight throws, so 0 also stands for
        // failure.
        return 0;
    }

    /**
     * Copy of a key's index and name.
     */
    public static class St_Key {
        public int m_iValue;
        public String m_strKey;

        public St_Key(AclasScale.KeyInfo iKey) {
            this.m_iValue = iKey.keyIndex;
            this.m_strKey = iKey.keyName;
        }
    }

    public static class St_Data {
        public int m_iStatus;
        public float m_fWeight;
        public double m_fTotal;
        public double m_fPrice;
        public boolean m_bTare;
        public boolean m_bNegative;
        public boolean m_bZero;
        public boolean m_bNormal;
        public boolean m_bDestroy;
        public String m_strUnit;
        public AclasScaleSet.St_Key m_stKey;
        public int m_iAdTare;
        public int m_iAdZero;
        public int m_iAdWeight;

        /**
         * Fields are filled from WeightData as written below, not by matching names: for example
         * m_fPrice takes grossWeight, m_fTotal tareWeight, m_bNegative overload, and the three
         * m_iAd fields priceValue, pieceCount and totalValue.
         */
        public St_Data(AclasScale.WeightData iData) {
            this.m_iStatus = iData.unitCode;
            this.m_fWeight = iData.weight;
            this.m_strUnit = iData.unit;
            this.m_bDestroy = iData.holdFlag;
            this.m_fPrice = iData.grossWeight;
            this.m_fTotal=iData.tareWeight;
            // A new St_Key is built from keyInfo on every reading.
            this.m_stKey = new AclasScaleSet.St_Key(iData.keyInfo);
            this.m_bNegative = iData.overload;
            this.m_bTare = iData.tare;
            this.m_bNormal = iData.stillFlag;
            this.m_bZero = iData.zeroFlag;
            this.m_iAdTare = iData.priceValue;
            this.m_iAdZero = iData.pieceCount;
            this.m_iAdWeight = iData.totalValue;
        }
    }

    /**
     * Implemented by the caller; its methods are called from the scale callbacks set up in the
     * constructor.
     */
    public interface AclasScaleListener {
        void OnScaleError(int status);

        void OnDataReceive(AclasScaleSet.St_Data data);

        void OnReadTare(float value, boolean flag);
    }
}
