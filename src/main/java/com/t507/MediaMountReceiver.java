/*
 * Turns system media mount and unmount broadcasts into calls on the listener kept in
 * System.mediaMountListener, always delivered on the UI thread. onReceive takes the volume path
 * from the intent's data URI and hands it to onMounted or onRemove. System's polling runnable
 * calls those same static methods, so both detection paths reach the listener the same way.
 */
package com.t507;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.blankj.utilcode.util.ThreadUtils;

public class MediaMountReceiver extends BroadcastReceiver {
    private final static String TAG = MediaMountReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // When polling in System is enabled, broadcasts are dropped so a volume change is not
        // reported by both paths.
        if (System.is3568MediaMount) return;
        if (Build.MODEL.equals("")) {
            return;
        }

        String action = intent.getAction();
        // The path stays empty when the intent has no data URI, and the listener is still called
        // with it.
        String path = "";

        if (intent.getData() != null) {
            path = intent.getData().getPath();
        }
        Log.d(TAG, "get broadcast, action:" + action + ", path:" + path);

        // Actions other than mounted and unmounted, such as eject, are logged but produce no
        // callback.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            onMounted(path);
        } else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
            onRemove(path);
        }
    }

    public static void onMounted(String path) {
        // The field is read again when the runnable runs on the UI thread, so the listener called
        // is whichever one is set at that moment.
        if (System.mediaMountListener != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.mediaMountListener.onMounted(path);
                }
            });
        }
    }

    public static void onRemove(String path) {
        if (System.mediaMountListener != null) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.mediaMountListener.onRemove(path);
                }
            });
        }
    }
}
