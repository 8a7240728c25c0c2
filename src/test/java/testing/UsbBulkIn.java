package testing;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The device side of bulk IN on Robolectric, whose own shadows give each UsbRequest only whole
 * queued lengths and bulk IN reads nothing: bytes given to writeIncomingData are read, in order,
 * by bulkTransfer on an IN endpoint and by the UsbRequests queued on the connection, each taking
 * what has arrived up to its length, as a device would answer them. Bulk OUT stays Robolectric's.
 */
public final class UsbBulkIn {

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private final LinkedBlockingDeque<byte[]> incoming = new LinkedBlockingDeque<>();
        private final LinkedBlockingDeque<Request> queued = new LinkedBlockingDeque<>();
        private volatile boolean closed;
        /** The length of each bulk OUT transfer, in order. */
        public final List<Integer> outLengths = new CopyOnWriteArrayList<>();
        private static volatile Connection latest;

        public Connection() {
            latest = this;
        }

        /** The connection opened last. */
        public static Connection latest() {
            return latest;
        }

        /** One packet from the device. */
        @Override
        public void writeIncomingData(byte[] data) {
            incoming.add(data.clone());
        }

        /** Up to length bytes of the next packet, waiting up to timeout ms for it; -1 for none. */
        private synchronized int take(byte[] buffer, int offset, int length, long timeout) throws InterruptedException {
            byte[] packet = incoming.poll(timeout, TimeUnit.MILLISECONDS);
            if (packet == null) return -1;
            int count = Math.min(length, packet.length);
            System.arraycopy(packet, 0, buffer, offset, count);
            if (count < packet.length) incoming.addFirst(Arrays.copyOfRange(packet, count, packet.length));
            return count;
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
                outLengths.add(length);
                return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
            }
            try {
                return take(buffer, offset, length, timeout > 0 ? timeout : Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return -1;
            }
        }

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        /** The oldest queued request once data has arrived for it; null once the connection is closed. */
        @Implementation
        @Override
        protected UsbRequest requestWait() {
            try {
                while (!closed) {
                    Request request = queued.peek();
                    byte[] data = request == null ? null : new byte[request.length];
                    int count = request == null ? -1 : take(data, 0, data.length, 10);
                    if (count > 0) {
                        queued.remove(request);
                        request.buffer.clear();
                        request.buffer.put(data, 0, count);
                        return request.real;
                    }
                    if (request == null) Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                // closed
            }
            return null;
        }

        @Implementation
        protected void close() {
            closed = true;
        }
    }

    @Implements(UsbRequest.class)
    public static class Request {
        @RealObject
        private UsbRequest real;
        private Connection connection;
        private ByteBuffer buffer;
        private int length;

        @Implementation
        protected boolean initialize(UsbDeviceConnection usbConnection, UsbEndpoint endpoint) {
            connection = Shadow.extract(usbConnection);
            return true;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            this.buffer = buffer;
            this.length = length;
            connection.queued.add(this);
            return true;
        }

        @Implementation
        protected void close() {
            if (connection != null) connection.queued.remove(this);
        }
    }
}
