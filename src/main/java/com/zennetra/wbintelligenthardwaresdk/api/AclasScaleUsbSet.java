/*
 * Wraps an AclasScaleUsb driver behind its own listener interface and return-code enum. The driver
 * calls an inner ScaleListener, which maps each driver code through handleRTNCode and passes it to
 * mUsbListener; that dispatcher forwards it to every registered OnScaleListener in the order they
 * were added. The shared isOpen flag becomes true only when an open-success code comes back
 * through that mapping, and close() clears it. setZero and setTare check the flag, so callers
 * should register listeners, call open(), and wait for RTNCODE_OPENSUCCESS before zeroing or
 * taring.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import norlavio.AclasScaleUsb;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AclasScaleUsbSet {
    private final AclasScaleUsb mAclasScaleUsb;
    private final OnScaleListener mUsbListener;
    /**
     * Duplicates are allowed: a listener added twice gets every event twice, and removeListener
     * drops only one of the copies.
     */
    private final List<OnScaleListener> mOnScaleListenerList;

    /**
     * Set by handleRTNCode rather than by open(), because opening finishes asynchronously in the
     * driver.
     */
    private boolean isOpen = false;

    public AclasScaleUsbSet(Context context) {
        mOnScaleListenerList = new ArrayList<>();
        // Single dispatch point used both for translated driver events and for codes this class
        // raises itself. Listeners should not add or remove listeners from inside a callback,
        // since the for-each loop over the ArrayList would then fail.
        mUsbListener = new OnScaleListener() {
            @Override
            public void onReturnInfo(RTNCODE rtnCode, String strInfo) {
                for (OnScaleListener l : mOnScaleListenerList) {
                    l.onReturnInfo(rtnCode, strInfo);
                }
            }

            @Override
            public void onRevWeight(RTNCODE rtnCode, float weight, boolean stable, String status) {
                for (OnScaleListener l : mOnScaleListenerList) {
                    l.onRevWeight(rtnCode, weight, stable, status);
                }
            }
        };
        // The gateway id nGwnId that the driver supplies with each weight is dropped before
        // forwarding.
        AclasScaleUsb.ScaleListener mScaleListener = new AclasScaleUsb.ScaleListener() {

            @Override
            public void OnReturnInfo(AclasScaleUsb.RTNCODE rtncode, String strInfo) {
                mUsbListener.onReturnInfo(handleRTNCode(rtncode), strInfo);
            }

            @Override
            public void OnRcvWeight(AclasScaleUsb.RTNCODE rtncode, float fWeight, boolean bStable, String sStatus, int nGwnId) {

                mUsbListener.onRevWeight(handleRTNCode(rtncode), fWeight, bStable, sStatus);
            }

        };
        // Built last so that both listener objects already exist when the driver starts calling
        // back.
        mAclasScaleUsb = new AclasScaleUsb(context, mScaleListener);
    }

    /**
     * Maps driver codes to the enum constant of the same name, and as a side effect marks the
     * scale open on RTNCODE_OPENSUCCESS. Any driver code without a case here comes out as
     * RTNCODE_UNKNOW.
     */
    private RTNCODE handleRTNCode(AclasScaleUsb.RTNCODE rtncode) {
        switch (rtncode) {
            case RTNCODE_OPENSUCCESS:
                isOpen = true;
                return RTNCODE.RTNCODE_OPENSUCCESS;
            case RTNCODE_INITSCALESUCCESS:
                return RTNCODE.RTNCODE_INITSCALESUCCESS;
            case RTNCODE_GETDATESUCCESS:
                return RTNCODE.RTNCODE_GETDATESUCCESS;
            case ERRCODE_USBNOSUPPORT:
                return RTNCODE.ERRCODE_USBNOSUPPORT;
            case ERRCODE_OPENFAIL:
                return RTNCODE.ERRCODE_OPENFAIL;
            case ERRCODE_INITFAIL:
                return RTNCODE.ERRCODE_INITFAIL;
            case ERRCODE_NOPERMISSION:
                return RTNCODE.ERRCODE_NOPERMISSION;
            case ERRCODE_NEEDUPDATE:
                return RTNCODE.ERRCODE_NEEDUPDATE;
            case RTNCODE_GETDATEERROR:
                return RTNCODE.RTNCODE_GETDATEERROR;
            case RTNCODE_DEVICENUM:
                return RTNCODE.RTNCODE_DEVICENUM;
            case RTNCODE_USBUNMOUNT:
                return RTNCODE.RTNCODE_USBUNMOUNT;
            case RTNCODE_GRANTPERMISSION:
                return RTNCODE.RTNCODE_GRANTPERMISSION;
            case RTNCODE_GETID:
                return RTNCODE.RTNCODE_GETID;
        }
        return RTNCODE.RTNCODE_UNKNOW;
    }

    public void setUsbListener(OnScaleListener usbListener) {
        mOnScaleListenerList.add(usbListener);
    }

    public void removeListener(OnScaleListener onScaleListener) {
        this.mOnScaleListenerList.remove(onScaleListener);
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller alter who receives
     * events.
     */
    public List<OnScaleListener> getOnScaleListenerList() {
        return this.mOnScaleListenerList;
    }

    public void clearOnScaleListenerList() {
        mOnScaleListenerList.clear();
    }

    public void open() {
        if (mAclasScaleUsb != null) {
            // Only starts the open; the outcome arrives later through OnReturnInfo.
            mAclasScaleUsb.openScale(0);
        } else {
            mUsbListener.onReturnInfo(RTNCODE.RTNCODE_SCALE_OPEN_FAIL, "open scale fail");
        }
    }

    public void close() {
        mAclasScaleUsb.closeScale();
        // Cleared right away rather than waiting for a driver callback.
        isOpen = false;
    }

    public void setZero() {
        if (isOpen) {
            mAclasScaleUsb.sendStatusAck();
            // Success is reported as soon as the request is handed to the driver; no reply from
            // the scale is awaited.
            mUsbListener.onReturnInfo(RTNCODE.RTNCODE_SET_ZERO_SUCCESS, "");
        } else {
            mUsbListener.onReturnInfo(RTNCODE.RTNCODE_SET_ZERO_FAIL, "");
        }
    }

    public void setTare() {
        if (isOpen) {
            mAclasScaleUsb.sendStatusRequest();
            mUsbListener.onReturnInfo(RTNCODE.RTNCODE_SET_TARE_SUCCESS, "");
        } else {
            mUsbListener.onReturnInfo(RTNCODE.RTNCODE_SET_TARE_FAIL, "");
        }
    }

    public void scan() {
        mAclasScaleUsb.scanDevices();
    }

    public interface OnScaleListener {
        void onReturnInfo(RTNCODE rtncode, String strInfo);

        void onRevWeight(RTNCODE rtncode, float weight, boolean stable, String status);
    }

    /**
     * The first thirteen constants mirror driver codes one to one. SCALE_OPEN_FAIL and the four
     * SET_ codes are only ever raised by this class.
     */
    public enum RTNCODE {
        RTNCODE_OPENSUCCESS,
        RTNCODE_INITSCALESUCCESS,
        RTNCODE_GETDATESUCCESS,
        RTNCODE_GETDATEERROR,
        ERRCODE_USBNOSUPPORT,
        ERRCODE_OPENFAIL,
        ERRCODE_INITFAIL,
        ERRCODE_NOPERMISSION,
        ERRCODE_NEEDUPDATE,
        RTNCODE_DEVICENUM,
        RTNCODE_USBUNMOUNT,
        RTNCODE_GRANTPERMISSION,
        RTNCODE_GETID,
        RTNCODE_SCALE_OPEN_FAIL,
        RTNCODE_SET_TARE_SUCCESS,
        RTNCODE_SET_TARE_FAIL,
        RTNCODE_SET_ZERO_SUCCESS,
        RTNCODE_SET_ZERO_FAIL,
        RTNCODE_UNKNOW
    }
}
