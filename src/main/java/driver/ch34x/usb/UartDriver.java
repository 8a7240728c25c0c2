package driver.ch34x.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * USB serial driver for CH340 and CH341 adapters (1A86:7523 and 1A86:5523). Bytes from the
 * device are moved by UsbReadThread into the port's ring buffer, and readData takes them from
 * there.
 */
public class UartDriver {
    private static final int TIMEOUT_MS = 500;
    private static final int VENDOR_OUT = UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT;
    private static final int REQUEST_INIT = 0xA1;
    private static final int REQUEST_WRITE_REGISTERS = 0x9A;
    private static final int REQUEST_MODEM_CONTROL = 0xA4;
    private static final int REGISTER_BAUD = 0x1312;
    private static final int REGISTER_LINE = 0x2518;
    private static final int LINE_ENABLE_RX_TX = 0xC0;
    private static final int MODEM_DTR_RTS = 0x60;

    private final UsbManager usbManager;
    private final Context context;
    private final String permissionAction;
    private final List<UsbDevice> devices = new ArrayList<>();
    private final Ch34xPort port = new Ch34xPort();
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint bulkOut;

    public UartDriver(UsbManager usbManager, Context context, String permissionAction) {
        this.usbManager = usbManager;
        this.context = context;
        this.permissionAction = permissionAction;
    }

    public boolean usbFeatureSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /** Lists the attached CH340/CH341 devices and returns how many there are. */
    public int scanUsbList() {
        devices.clear();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == 0x1A86 && (device.getProductId() == 0x7523 || device.getProductId() == 0x5523)) {
                devices.add(device);
            }
        }
        return devices.size();
    }

    /**
     * Opens the index-th device scanUsbList found, claims its interface and starts the read thread.
     * Without permission it is asked for, and false returned.
     */
    public boolean openDevice(int index) {
        if (index < 0 || index >= devices.size() || connection != null) return false;
        UsbDevice device = devices.get(index);
        if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), PendingIntent.FLAG_IMMUTABLE));
            return false;
        }
        UsbInterface found = device.getInterface(0);
        UsbEndpoint bulkIn = null;
        UsbEndpoint out = null;
        for (int i = 0; i < found.getEndpointCount(); i++) {
            UsbEndpoint endpoint = found.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) bulkIn = endpoint;
            else out = endpoint;
        }
        UsbDeviceConnection opened = bulkIn == null || out == null ? null : usbManager.openDevice(device);
        if (opened == null || !opened.claimInterface(found, true)) {
            if (opened != null) opened.close();
            return false;
        }
        connection = opened;
        usbInterface = found;
        bulkOut = out;
        Ch34xPort.setReadPos(port, 0);
        Ch34xPort.setWritePos(port, 0);
        Ch34xPort.setPendingBytes(port, 0);
        Ch34xPort.setOpen(port, true);
        new UsbReadThread(port, bulkIn, connection).start();
        return true;
    }

    public boolean isConnected() {
        return connection != null;
    }

    private boolean control(int request, int value, int index) {
        return connection != null && connection.controlTransfer(VENDOR_OUT, request, value, index, null, 0, TIMEOUT_MS) >= 0;
    }

    public boolean uartInit() {
        return control(REQUEST_INIT, 0, 0) && control(REQUEST_MODEM_CONTROL, ~MODEM_DTR_RTS & 0xFF, 0);
    }

    /**
     * parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. The line is set for the given speed and
     * framing; flow control is left to the device.
     */
    public boolean setConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        int baud = baudRegister(baudRate);
        if (baud < 0 || dataBits < 5 || dataBits > 8 || parity < 0 || parity > 4) return false;
        int line = LINE_ENABLE_RX_TX | (dataBits - 5) | (stopBits == 2 ? 0x04 : 0) | (parity == 0 ? 0 : 0x08 | (parity - 1) << 4);
        return control(REQUEST_WRITE_REGISTERS, REGISTER_BAUD, baud) && control(REQUEST_WRITE_REGISTERS, REGISTER_LINE, line);
    }

    /**
     * The chip's clock of 12 MHz is divided by a prescaler (1, 8, 64 or 512, codes 3 to 0) and by
     * 256 - divisor; the register holds the divisor over the code. -1 for a speed out of reach.
     */
    private static int baudRegister(int baudRate) {
        if (baudRate <= 0) return -1;
        for (int code = 3; code >= 0; code--) {
            int steps = Math.round(12000000f / (1 << (3 * (3 - code))) / baudRate);
            if (steps >= 1 && steps <= 256) return (256 - steps) << 8 | code;
        }
        return -1;
    }

    /** Returns the bytes written, or -1. */
    public int writeData(byte[] data, int length) {
        if (connection == null) return -1;
        return connection.bulkTransfer(bulkOut, data, length, TIMEOUT_MS);
    }

    /** Takes up to length bytes from the ring buffer; 0, after a wait of 5 ms, when none has arrived. */
    public int readData(byte[] data, int length) {
        if (Ch34xPort.pendingBytes(port) == 0) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return 0;
            }
            return 0;
        }
        try {
            Ch34xPort.getBufferLock(port).acquire();
        } catch (InterruptedException e) {
            return 0;
        }
        int count = Math.min(length, Ch34xPort.pendingBytes(port));
        int readPos = Ch34xPort.readPos(port);
        byte[] ring = Ch34xPort.getRingBuffer(port);
        for (int i = 0; i < count; i++) {
            data[i] = ring[(readPos + i) % Ch34xPort.RING_SIZE];
        }
        Ch34xPort.setReadPos(port, (readPos + count) % Ch34xPort.RING_SIZE);
        Ch34xPort.setPendingBytes(port, Ch34xPort.pendingBytes(port) - count);
        Ch34xPort.getBufferLock(port).release();
        return count;
    }

    /** Stops the read thread and closes the device. */
    public void closeDevice() {
        if (connection == null) return;
        Ch34xPort.setOpen(port, false);
        for (UsbRequest request : port.requests) {
            if (request != null) request.close();
        }
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }
}
