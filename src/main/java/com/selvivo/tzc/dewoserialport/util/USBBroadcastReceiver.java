/*
 * Listens for USB attach and detach broadcasts, registering itself when built with a Context.
 * Events are forwarded to the Receiver callback, as ATTACHED or DETACHED, only for the device that
 * matches the fixed vendor and product ids. The callback must be set through setiReceiver before a
 * matching event arrives, and close unregisters from the same Context.
 */
package com.selvivo.tzc.dewoserialport.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class USBBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = USBBroadcastReceiver.class.getName();
    private Context context;

    private final int pid = 0xB8A;  //目标设备pid
    private final int vid = 0x204;  //目标设备vid
    public final int DETACHED = 1;  //USB断开
    public final int ATTACHED = 0;  //USB连接


    private Receiver iReceiver;

    public interface Receiver {
        void UpViewData(UsbDevice device, int state);
    }

    public USBBroadcastReceiver(){}

    //初始化USB广播监听
    public USBBroadcastReceiver(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);   //USB撤销广播
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);   //USB插入广播
        context.registerReceiver(this, filter);
    }

    //广播响应
    @Override
    public void onReceive(Context context, Intent intent) {

        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);    //获取USB对象
        // Events for any other device are ignored. iReceiver is called without a null check, so it
        // must be set before a matching device is plugged in or removed.
        if (pid == device.getProductId() && vid == device.getVendorId()) {        //判断是否为目标设备

            if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {        //USB断开
                iReceiver.UpViewData(device, DETACHED);

            } else if (intent.getAction().equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) { //USB插入
                iReceiver.UpViewData(device, ATTACHED);
            }
        }
    }

    //广播处理
    public void setiReceiver(Receiver iReceiver) {
        this.iReceiver = iReceiver;
    }

    //广播撤销
    public void close() {
        // Unregisters from the Context given to the constructor and then drops that reference, so
        // it is meant to be called once.
        context.unregisterReceiver(this);
        this.context = null;
    }
}
