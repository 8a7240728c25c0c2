/*
 * Holds one open CH34x port's state as plain fields reached through static accessors. UartDriver
 * resets the positions and sets open when a device opens, and on close it clears open and closes
 * each request. In readData, UartDriver copies bytes out of the ring while holding the lock.
 * Positions and counts are volatile so each thread sees the other's latest values.
 */
package driver.ch34x.usb;

import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

/**
 * The state UsbReadThread and UartDriver share for one open CH34x port: the 20 bulk IN requests
 * and their buffers, and the ring buffer the read thread fills and readData empties, under the
 * buffer lock.
 */
public class Ch34xPort {
    /**
     * 640 KiB; readPos and writePos wrap modulo this size, so a read of 4 bytes at 655358 takes
     * indices 655358, 655359, 0 and 1 and leaves readPos at 2.
     */
    public static final int RING_SIZE = 655360;

    public final UsbRequest[] requests = new UsbRequest[20];
    public final ByteBuffer[] buffers = new ByteBuffer[20];

    private final byte[] ringBuffer = new byte[RING_SIZE];
    /**
     * readData holds its only permit while it copies and moves readPos and pendingBytes.
     */
    private final Semaphore bufferLock = new Semaphore(1);
    private volatile boolean open;
    private volatile int readPos;
    private volatile int writePos;
    /**
     * Bytes written but not yet read; readData returns 0 after sleeping 5 ms while it is zero.
     */
    private volatile int pendingBytes;
    private byte[] readBuffer;
    private int readLength;

    public static boolean isOpen(Ch34xPort port) {
        return port.open;
    }

    static void setOpen(Ch34xPort port, boolean open) {
        port.open = open;
    }

    public static int pendingBytes(Ch34xPort port) {
        return port.pendingBytes;
    }

    public static void setPendingBytes(Ch34xPort port, int pendingBytes) {
        port.pendingBytes = pendingBytes;
    }

    public static byte[] getReadBuffer(Ch34xPort port) {
        return port.readBuffer;
    }

    public static void setReadBuffer(Ch34xPort port, byte[] readBuffer) {
        port.readBuffer = readBuffer;
    }

    public static int readLength(Ch34xPort port) {
        return port.readLength;
    }

    public static void setReadLength(Ch34xPort port, int readLength) {
        port.readLength = readLength;
    }

    public static Semaphore getBufferLock(Ch34xPort port) {
        return port.bufferLock;
    }

    public static byte[] getRingBuffer(Ch34xPort port) {
        return port.ringBuffer;
    }

    public static int writePos(Ch34xPort port) {
        return port.writePos;
    }

    public static void setWritePos(Ch34xPort port, int writePos) {
        port.writePos = writePos;
    }

    public static int readPos(Ch34xPort port) {
        return port.readPos;
    }

    static void setReadPos(Ch34xPort port, int readPos) {
        port.readPos = readPos;
    }

    /** A log line of the read thread. */
    public static String formatMessage(String message) {
        return "CH34x read thread " + message;
    }
}
