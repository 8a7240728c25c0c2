package driver.ch34x.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;

public class UsbReadThread extends Thread {
    public UsbEndpoint endpoint;
    public UsbDeviceConnection connection;
    public final Ch34xPort mHelperObj;

    public UsbReadThread(Ch34xPort obj, UsbEndpoint bulkIn, UsbDeviceConnection usbConnection) {
        this.mHelperObj = obj;
        endpoint = bulkIn;
        connection = usbConnection;
        // Create 20 requests
        for (int i = 0; i < 20; i++) {
            mHelperObj.requests[i] = new UsbRequest();
            mHelperObj.requests[i].initialize(connection, endpoint);
            mHelperObj.buffers[i] = ByteBuffer.allocate(32);
        }

        this.setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void run() {
        // start initial requests
        for (int i = 0; i < 20; i++) {
            mHelperObj.requests[i].queue(mHelperObj.buffers[i], 32);
        }

        while (Ch34xPort.isOpen(mHelperObj)) {
            // Wait while the ring buffer is nearly full
            while (Ch34xPort.pendingBytes(mHelperObj) > 655360 - 255) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (endpoint != null) {
                // Wait for data, then take it from whichever request completed
                UsbRequest request = connection.requestWait();
                for (int i = 0; i < 20; i++) {
                    if (request == mHelperObj.requests[i]) {
                        Ch34xPort.setReadBuffer(mHelperObj,mHelperObj.buffers[i].array());
                        Ch34xPort.setReadLength(mHelperObj,mHelperObj.buffers[i].position());
                        if (Ch34xPort.readLength(mHelperObj) > 0) {
                            try {
                                Ch34xPort.getBufferLock(mHelperObj).acquire();
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            Ch34xPort.setPendingBytes(mHelperObj,Ch34xPort.pendingBytes(mHelperObj) + Ch34xPort.readLength(mHelperObj));
                            for (int j = 0; j < Ch34xPort.readLength(mHelperObj); j++) {
                                Ch34xPort.getRingBuffer(mHelperObj)[Ch34xPort.writePos(mHelperObj)] = Ch34xPort.getReadBuffer(mHelperObj)[j];
                                Ch34xPort.setWritePos(mHelperObj,Ch34xPort.writePos(mHelperObj) + 1);
                                Ch34xPort.setWritePos(mHelperObj,Ch34xPort.writePos(mHelperObj) % 655360);
                            }

                            if (Ch34xPort.writePos(mHelperObj) >= Ch34xPort.readPos(mHelperObj)) {
                                Ch34xPort.setPendingBytes(mHelperObj,Ch34xPort.writePos(mHelperObj) - Ch34xPort.readPos(mHelperObj));
                            } else {
                                Ch34xPort.setPendingBytes(mHelperObj,(655360 - Ch34xPort.readPos(mHelperObj)) + Ch34xPort.writePos(mHelperObj));
                            }

                            Ch34xPort.getBufferLock(mHelperObj).release();
                        } else if (Ch34xPort.readLength(mHelperObj) < 0) {
                            Log.e("CH34xAndroidDriver", Ch34xPort.formatMessage("") + Ch34xPort.readLength(mHelperObj));
                        }

                        // Queue a new request
                        mHelperObj.requests[i].queue(mHelperObj.buffers[i], 32);
                    }
                }
            }
        }
        Log.d("CH34xAndroidDriver", Ch34xPort.formatMessage(""));
    }
}
