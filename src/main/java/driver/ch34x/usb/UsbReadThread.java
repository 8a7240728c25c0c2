/*
 * Runs a high-priority background reader that pulls bytes from a USB bulk-in endpoint into the
 * port's shared ring buffer. The constructor fills the port's request and buffer arrays, so it
 * must run before start(). run() keeps 20 asynchronous reads in flight, waits for any one to
 * finish, copies its bytes into the ring at the write position under the port's buffer lock,
 * recomputes the pending count and queues that request again. It pauses while the ring is close to
 * full and stops once the port reports closed.
 */
package driver.ch34x.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.nio.ByteBuffer;

public class UsbReadThread extends Thread {
    public UsbEndpoint endpoint;
    public UsbDeviceConnection connection;
    public final Ch34xPort port;

    /**
     * Needs port.requests and port.buffers to hold at least 20 slots; each request is bound to
     * this connection and endpoint and paired by index with its own 32-byte heap buffer.
     */
    public UsbReadThread(Ch34xPort port, UsbEndpoint bulkIn, UsbDeviceConnection usbConnection) {
        this.port = port;
        endpoint = bulkIn;
        connection = usbConnection;
        // Create 20 requests
        for (int i = 0; i < 20; i++) {
            port.requests[i] = new UsbRequest();
            port.requests[i].initialize(connection, endpoint);
            port.buffers[i] = ByteBuffer.allocate(32);
        }

        this.setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public void run() {
        // start initial requests
        for (int i = 0; i < 20; i++) {
            port.requests[i].queue(port.buffers[i], 32);
        }

        while (Ch34xPort.isOpen(port)) {
            // Wait while the ring buffer is nearly full
            while (Ch34xPort.pendingBytes(port) > Ch34xPort.RING_SIZE - 255) {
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
                    if (request == port.requests[i]) {
                        Ch34xPort.setReadBuffer(port,port.buffers[i].array());
                        // After completion the buffer position is the number of bytes received, so
                        // the position is taken as the read length.
                        Ch34xPort.setReadLength(port,port.buffers[i].position());
                        if (Ch34xPort.readLength(port) > 0) {
                            try {
                                Ch34xPort.getBufferLock(port).acquire();
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            // Each received byte goes to the ring at writePos, which wraps to 0 at
                            // RING_SIZE; the lock keeps the reader side from seeing writePos and
                            // the pending count half updated.
                            Ch34xPort.setPendingBytes(port,Ch34xPort.pendingBytes(port) + Ch34xPort.readLength(port));
                            for (int j = 0; j < Ch34xPort.readLength(port); j++) {
                                Ch34xPort.getRingBuffer(port)[Ch34xPort.writePos(port)] = Ch34xPort.getReadBuffer(port)[j];
                                Ch34xPort.setWritePos(port,Ch34xPort.writePos(port) + 1);
                                Ch34xPort.setWritePos(port,Ch34xPort.writePos(port) % Ch34xPort.RING_SIZE);
                            }

                            // Pending bytes are recomputed from the distance between the two
                            // positions. For example, with readPos 10 and writePos wrapped to 4,
                            // the count is RING_SIZE - 10 + 4; equal positions give 0.
                            if (Ch34xPort.writePos(port) >= Ch34xPort.readPos(port)) {
                                Ch34xPort.setPendingBytes(port,Ch34xPort.writePos(port) - Ch34xPort.readPos(port));
                            } else {
                                Ch34xPort.setPendingBytes(port,(Ch34xPort.RING_SIZE - Ch34xPort.readPos(port)) + Ch34xPort.writePos(port));
                            }

                            Ch34xPort.getBufferLock(port).release();
                        } else if (Ch34xPort.readLength(port) < 0) {
                            Log.e("CH34xAndroidDriver", Ch34xPort.formatMessage("") + Ch34xPort.readLength(port));
                        }

                        // Queue a new request
                        port.requests[i].queue(port.buffers[i], 32);
                    }
                }
            }
        }
        // Reached only after the isOpen check fails at the top of the loop.
        Log.d("CH34xAndroidDriver", Ch34xPort.formatMessage(""));
    }
}
