/*
 * Manages USB bulk communication with up to five devices, keeping each device's connection,
 * interface, endpoints, executors and read flag in parallel arrays indexed by slot. attachDevice
 * runs a DeviceThread body on the caller's thread. That body finds the device again, then either
 * opens it or asks the user for permission. The broadcast receiver registered in the constructor
 * opens the slot in currentIndex when permission arrives, and closes a slot when its device is
 * detached. openDevice claims interface 0, starts a read loop that posts hex text to the handler,
 * and writeAsync queues bulk writes on the slot's write executor; status goes to the handler as
 * integer message codes.
 */
package printer.support.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * USB 器件管理类
 */
public class UsbDeviceManager {

    public Context context;//类上下文对象
    public Handler handler; //与主线程通信的handler对象
    /**
     * Shared by all slots and replaced each time a permission request is built.
     */
    public PendingIntent permissionIntent;//等待用户回应的权限意图
    public UsbManager usbManager;//usb管理器
    public UsbDevice device;//usb连接设备
    public UsbReceiver receiver;//usb广播接收对象

    //线程池
    public ExecutorService threadPool = Executors.newFixedThreadPool(5);
    //设备数组
    public UsbDevice[] devices = new UsbDevice[5];
    //设备连接数组
    public UsbDeviceConnection[] connections = new UsbDeviceConnection[5];
    /**
     * Holds interface 0 of the slot's device, set by openDevice and claimed there.
     */
    public UsbInterface[] interfaces = new UsbInterface[5];
    /**
     * Filled from the bulk endpoints of interface 0 in openDevice; writeBulk sends through the out
     * endpoint and the read loop reads the in endpoint.
     */
    public UsbEndpoint[] outEndpoints = new UsbEndpoint[5];
    public UsbEndpoint[] inEndpoints = new UsbEndpoint[5];
    /**
     * Set only after claimInterface succeeds; writeBulk sends through this array rather than
     * connections.
     */
    public UsbDeviceConnection[] openConnections = new UsbDeviceConnection[5];
    //设备线程
    public DeviceThread[] deviceThreads = new DeviceThread[5];
    //线程池线程
    public ExecutorService[] writeExecutors = new ExecutorService[5];
    /**
     * Each runs one read loop, which keeps polling while readingFlags for the slot is true.
     */
    public ExecutorService[] readExecutors = new ExecutorService[5];
    //线程标志数组
    public boolean[] readingFlags = new boolean[]{false, false, false, false, false};
    //当前使用的器件索引
    public int currentIndex = 0;

    /**
     * Handles permission results, attach events and detach events for this manager's slots.
     */
    public class UsbReceiver extends BroadcastReceiver {

        public final UsbDeviceManager manager = UsbDeviceManager.this;

        //重写广播的回掉方法
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A permission result always applies to the slot in currentIndex, which
            // DeviceThread.run records when it asks for permission. The slot opens only if the
            // grant extra is true and the manager confirms permission for a non-null device.
            if (action.equals("com.android.USB_PERMISSION")) {
                UsbDevice current = manager.devices[manager.currentIndex];
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        && current != null && manager.usbManager != null
                        && manager.usbManager.hasPermission(current)) {
                    manager.openDevice(manager.currentIndex);
                } else {
                    // A refusal, or a missing device or manager, shows a toast and opens nothing.
                    Ch34xHelper.showToast(manager.context, "Usb Manager Fail");
                }
            } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                // An attach event only records the device; opening it still needs attachDevice.
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                manager.device = dev;
            } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // indexOf gives -1 for a device in no slot, and a slot without an open connection
                // is left alone.
                int index = manager.indexOf(dev);
                if (index != -1 && manager.connections[index] != null) {
                    manager.closeDevice(index);
                }
            }
        }

    }

    /**
     * Its run method is called directly by attachDevice, so the lookup and open happen on the
     * caller's thread, not on a new one.
     */
    public class DeviceThread extends Thread {

        public final UsbDeviceManager manager = UsbDeviceManager.this;
        public UsbDevice device = null;
        public int index = 0;

        public DeviceThread(UsbDevice device, int index) {
            // Stores the UsbManager in the shared manager field, which openDevice and the receiver
            // read later.
            this.manager.usbManager = (UsbManager) manager.context.getSystemService(Context.USB_SERVICE);
            this.device = device;
            this.index = index;
        }

        @Override
        public void run() {
            // Thread.run with no target Runnable does nothing here.
            super.run();
            if (this.manager.usbManager == null) {
                this.manager.usbManager = (UsbManager) manager.context.getSystemService(Context.USB_SERVICE);
            }
            // Looks the device up again in the current device list, so a device unplugged before
            // this point is not found, and the slot's previous device is not kept.
            this.manager.devices[index] = null;
            for (UsbDevice dev : this.manager.usbManager.getDeviceList().values()) {
                if (dev != null && dev.equals(device)) {
                    this.manager.devices[index] = dev;
                    break;
                }
            }
            // A device missing from the list is reported to the handler with code 100023 and the
            // text below.
            if (manager.devices[index] == null) {
                sendMessage(100023, "get null device");
                return;
            }

            // Without permission the request is asynchronous: the user's answer comes back as the
            // USB_PERMISSION broadcast, and UsbReceiver opens slot currentIndex.
            if (!manager.usbManager.hasPermission(manager.devices[index])) {
                // setPackage limits the broadcast to this app's own package, where the registered
                // receiver picks it up.
                this.manager.permissionIntent = PendingIntent.getBroadcast(manager.context, 0, new Intent("com.android.USB_PERMISSION").setPackage(manager.context.getPackageName()), 0);
                manager.usbManager.requestPermission(manager.devices[index], manager.permissionIntent);
                manager.currentIndex = index;
            } else {
                // Permission already held, so the device opens at once on this thread.
                manager.openDevice(index);
            }
        }

    }

    /**
     * The receiver stays registered on the given context, and the handler receives every status
     * and data message this class sends.
     */
    public UsbDeviceManager(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;

        receiver = new UsbReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        filter.addAction("com.android.USB_PERMISSION");
        this.context.registerReceiver(receiver, filter);
    }

    /**
     * 将大数据包拆分成多个小的数据包
     */
    public static Object[] splitIntoChunks(byte[] payload, int chunkSize) {
        // Ceiling division, for example 5000 bytes with chunkSize 2048: 5000 % 2048 = 904, so 1 +
        // 2 = 3 chunks of 2048, 2048 and 904 bytes. An empty payload gives zero chunks and an
        // empty array, and a chunkSize of 0 throws ArithmeticException.
        int chunksCount = payload.length % chunkSize == 0
                ? payload.length / chunkSize
                : 1 + payload.length / chunkSize;
        List<List<Byte>> packets = new ArrayList<List<Byte>>();
        for (int chunkIndex = 0; chunkIndex < chunksCount; chunkIndex++) {
            int startIndex = chunkIndex * chunkSize;
            List<Byte> packet = new ArrayList<Byte>();
            // Stops at chunkSize bytes or at the payload's end, so only the last chunk can be
            // shorter.
            for (int i = 0; i < chunkSize && startIndex < payload.length; i++)
                packet.add(payload[startIndex++]);
            packets.add(packet);
        }
        // Each element is a byte[] copied from the boxed list, so callers cast it back.
        Object[] datapackets = new Object[packets.size()];
        for (int i = 0; i < packets.size(); i++) {
            List<Byte> ls = packets.get(i);
            byte[] data = new byte[ls.size()];
            for (int j = 0; j < ls.size(); j++) {
                data[j] = ls.get(j);
            }
            datapackets[i] = data;
        }
        return datapackets;
    }

    /**
     * 停止正在工作的设备线程
     */
    public final void stopDeviceThread(int index) {
        // Only a live thread is interrupted and cleared; a thread that is not alive stays in its
        // slot.
        if (deviceThreads[index] != null && deviceThreads[index].isAlive()) {
            deviceThreads[index].interrupt();
            deviceThreads[index] = null;
        }
    }

    /**
     * 查找并打开指定的usb设备
     */
    public void attachDevice(UsbDevice device) {
        // A null device is ignored.
        if (device == null) return;
        // Always uses slot 0, so attaching a second device replaces the first one's thread. The
        // lookup and open run on the caller's thread, so data written right after attaching a
        // device that has permission goes out.
        int index = 0;
        // Both branches put a fresh DeviceThread in slot 0 and run it; the second first stops the
        // old one.
        if (deviceThreads[index] == null) {
            deviceThreads[index] = new DeviceThread(device, index);
            deviceThreads[index].run();
        } else {
            stopDeviceThread(index);
            deviceThreads[index] = new DeviceThread(device, index);
            deviceThreads[index].run();
        }
    }


    /**
     * 关闭某一设备上所有的线程并释放资源
     */
    public void closeDevice(int index) {
        // Clearing the flag first makes the read loop exit at its next check, within about the 500
        // ms read timeout.
        readingFlags[index] = false;
        try {
            if (connections[index] != null) {
                connections[index].close();
                connections[index] = null;
                // Code 100022 is sent only when a connection was actually closed.
                handler.sendEmptyMessage(100022);
            }
            if (writeExecutors[index] != null) {
                // shutdownNow drops queued writes and interrupts a running one, while shutdown
                // lets the read task end on its own once the flag is false.
                writeExecutors[index].shutdownNow();
                writeExecutors[index] = null;
            }
            if (readExecutors[index] != null) {
                readExecutors[index].shutdown();
                readExecutors[index] = null;
            }
            stopDeviceThread(index);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 关闭第一个设备
     */
    public void closeAll() {
        // Only slot 0 is closed, despite the method's name.
        int index = 0;
        readingFlags[index] = false;
        try {
            if (connections[index] != null) {
                connections[index].close();
                connections[index] = null;
            }
            if (writeExecutors[index] != null) {
                writeExecutors[index].shutdownNow();
                writeExecutors[index] = null;
            }
            if (readExecutors[index] != null) {
                readExecutors[index].shutdown();
                readExecutors[index] = null;
            }
            stopDeviceThread(index);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        } finally {
            // Runs even when the catch returns, so 100022 is always sent.
            handler.sendEmptyMessage(100022);
        }
    }

    /**
     * 查找设备在设备数组中的索引，未找到时返回-1
     */
    public int indexOf(UsbDevice dev) {
        // Returns the last matching slot. Empty slots never match, since equals(null) is false,
        // and a null dev throws NullPointerException.
        int i = -1;
        for (int j = 0; j < this.devices.length; j++) {
            if (dev.equals(this.devices[j])) {
                i = j;
            }
        }
        return i;
    }

    /**
     * 发送消息到主线程
     */
    public final Message sendMessage(int what, String obj) {
        // The text travels in the message's Bundle under Ch34xHelper.reDataLabel, and what holds
        // the status code.
        Message message = new Message();
        message.what = what;
        Bundle bundle = new Bundle();
        bundle.putString(Ch34xHelper.reDataLabel, obj);
        message.setData(bundle);
        handler.sendMessage(message);
        return message;
    }

    /**
     * 开始打开对应设备，主要是对该设备的通信进行初始化
     */
    public final void openDevice(int index) {
        // A connection already open in this slot is closed first, so its read loop ends.
        if (connections[index] != null) closeDevice(index);
        try {
            // Only interface 0 is used. Any exception in this method, such as a device with no
            // interfaces, ends it through the empty catch with no message.
            interfaces[index] = devices[index].getInterface(0);
            // Reports both ids as decimal text with no separator between the two parts.
            sendMessage(100026, "VID:" + devices[index].getVendorId() + "PID:" + devices[index].getProductId());
            if (interfaces[index] != null) {
                for (int i = 0; i < interfaces[index].getEndpointCount(); i++) {
                    UsbEndpoint ep = interfaces[index].getEndpoint(i);
                    // Only bulk endpoints are kept, and their direction decides which array gets
                    // each one.
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            outEndpoints[index] = ep;
                        } else if (UsbConstants.USB_DIR_IN == ep.getDirection()) {
                            inEndpoints[index] = ep;
                        }
                    }
                }
            }

            if (interfaces[index] == null) {
                return;
            }

            // After requestPermission the check right below usually still fails, because the
            // answer arrives later through the permission broadcast.
            if (usbManager.hasPermission(devices[index])) {
                connections[index] = usbManager.openDevice(devices[index]);
            } else {
                permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.android.USB_PERMISSION").setPackage(context.getPackageName()), 0);
                usbManager.requestPermission(devices[index], permissionIntent);
                if (usbManager.hasPermission(devices[index])) {
                    connections[index] = usbManager.openDevice(devices[index]);
                }
            }

            if (connections[index] != null) {
                if (usbManager.hasPermission(devices[index])) {
                    // Passing true forces the claim even if another driver holds the interface;
                    // success sends 100021, and failure sends 100023 and closes the connection.
                    if (connections[index].claimInterface(interfaces[index], true)) {
                        openConnections[index] = connections[index];
                        if (openConnections[index] != null)
                            System.out.println("open设备成功！");
                        handler.sendEmptyMessage(100021);
                    } else {
                        System.out.println("无法打开连接通道。");
                        handler.sendEmptyMessage(100023);
                        connections[index].close();
                        return;
                    }

                    // Executors are created once per slot and reused until closeDevice clears
                    // them.
                    if (writeExecutors[index] == null) {
                        writeExecutors[index] = Executors.newSingleThreadExecutor();
                    }
                    if (readExecutors[index] == null) {
                        readExecutors[index] = Executors.newSingleThreadExecutor();
                    }
                    // Set before the task is submitted, so the loop runs at least one read.
                    readingFlags[index] = true;
                    Runnable readTask = new Runnable() {
                        @Override
                        public void run() {
                            // Each read takes up to 1024 bytes with a 500 ms timeout, so an idle
                            // loop rechecks the flag about twice a second. A positive length is
                            // posted as hex text with code 100025, and zero or negative results
                            // are skipped.
                            int length = 1024;
                            byte[] bs = new byte[1024];
                            while (readingFlags[index]) {
                                try {
                                    int len = connections[index].bulkTransfer(inEndpoints[index], bs, length, 500);
                                    if (len > 0) {
                                        sendMessage(100025, Ch34xHelper.bytesToHex(bs, len));
                                    }
                                } catch (Exception ex) {
                                    // For example, closeDevice nulling the connection makes
                                    // bulkTransfer throw, and the loop stops here.
                                    readingFlags[index] = false;
                                    ex.printStackTrace();
                                }
                            }
                        }
                    };
                    readExecutors[index].execute(readTask);
                }
            } else {
                System.out.println("不能连接到设备");
            }
        } catch (Exception ex) {

        }
    }

    /**
     * 执行发送方法，采用异步并发方式，可在指定的设备上直接发送数据
     */
    public void writeAsync(byte[] data, int index) {
        // Null data or a slot without a connection drops the write with no message.
        if (data == null || connections[index] == null) return;
        Runnable writeTask = new Runnable() {
            @Override
            public void run() {
                try {
                    // Only data over 2048 bytes is split: exactly 2048 goes in one transfer, and
                    // 4097 goes as 2048, 2048 and 1.
                    if (data.length > 2048) {
                        writeChunked(data, index);
                    } else {
                        writeBulk(data, index);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(100024); //发送失败，给主线程发送消息
                }
            }
        };
        // With no executor, or one already shut down, the task is dropped silently.
        if (writeExecutors[index] != null && !writeExecutors[index].isShutdown())
            writeExecutors[index].execute(writeTask);
    }

    /**
     * 给第一个设备发送数据
     */
    public void writeAsync(byte[] data) {
        // Always writes to slot 0.
        writeAsync(data, 0);
    }

    /**
     * 采用大数据分包方式发送
     */
    public final void writeChunked(byte[] data, int index) {
        // A failed chunk throws out of the loop, so later chunks are not sent. The 5 ms pause
        // separates transfers, and an interrupt during it is only logged.
        Object[] datalist = splitIntoChunks(data, 2048);
        for (Object o : datalist) {
            writeBulk((byte[]) o, index);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 直接底层发送数据
     */
    public final void writeBulk(byte[] data, int index) {
        try {
            // Uses openConnections, which is set only after a successful claim. A timeout of 0
            // waits until the transfer completes, which holds the write thread. A failure reaches
            // writeAsync, which reports it.
            if (openConnections[index].bulkTransfer(outEndpoints[index], data, data.length, 0) < 0) {
                // A negative result from bulkTransfer means the transfer failed.
                throw new IllegalStateException("bulk transfer failed");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
