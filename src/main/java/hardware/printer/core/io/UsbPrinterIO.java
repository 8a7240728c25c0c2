/*
 * Finds a USB printer-class interface, gets permission for its device, opens and claims it, then
 * sends print data in bulk chunks and reads replies from the same interface. open and close manage
 * the connection and claimed interface that write and read share. Both write and read return early
 * when no connection is held, so open must succeed first.
 */
package hardware.printer.core.io;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * The first attached USB printer (an interface of the printer class), written through its bulk
 * OUT endpoint and read through its bulk IN endpoint.
 */
public class UsbPrinterIO implements PrinterIO {
    private static final String ACTION_USB_PERMISSION = "hardware.printer.USB_PERMISSION";
    private static final int WRITE_TIMEOUT_MS = 3000;
    private static final int MAX_TRANSFER = 16384;

    private final Context context;
    private final UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint bulkOut;
    private UsbEndpoint bulkIn;

    public UsbPrinterIO(Context context) {
        this.context = context;
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Without permission for the printer it is asked for, and false returned; opening again after
     * the grant succeeds.
     */
    @Override
    public boolean open() {
        if (connection != null) return true;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface candidate = device.getInterface(i);
                if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
                if (!usbManager.hasPermission(device)) {
                    // setPackage keeps the grant broadcast inside this app, and FLAG_IMMUTABLE is
                    // set as newer Android releases require for PendingIntents.
                    usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                            new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_IMMUTABLE));
                    return false;
                }
                // Only the first printer interface found is tried; if it fails to open, no other
                // device is.
                return open(device, candidate);
            }
        }
        return false;
    }

    private boolean open(UsbDevice device, UsbInterface candidate) {
        // When an interface has several bulk endpoints of one direction, the last one listed is
        // kept.
        for (int i = 0; i < candidate.getEndpointCount(); i++) {
            UsbEndpoint endpoint = candidate.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) bulkOut = endpoint;
            else bulkIn = endpoint;
        }
        // A bulk IN endpoint is optional: without it the printer can still be written, and read
        // returns -1.
        UsbDeviceConnection opened = bulkOut == null ? null : usbManager.openDevice(device);
        if (opened == null) return false;
        // force true lets the claim detach a kernel driver bound to the interface; a refused claim
        // closes the connection so no handle is left open.
        if (!opened.claimInterface(candidate, true)) {
            opened.close();
            return false;
        }
        usbInterface = candidate;
        connection = opened;
        return true;
    }

    @Override
    public void close() {
        if (connection == null) return;
        connection.releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public boolean write(byte[] data) {
        if (connection == null) return false;
        // Sends at most 16384 bytes per transfer: 40000 bytes go as 16384, 16384 and 7232, and a
        // short or failed chunk returns false with earlier chunks already sent.
        for (int offset = 0; offset < data.length; offset += MAX_TRANSFER) {
            int length = Math.min(MAX_TRANSFER, data.length - offset);
            if (connection.bulkTransfer(bulkOut, data, offset, length, WRITE_TIMEOUT_MS) != length) return false;
        }
        return true;
    }

    @Override
    public int read(byte[] buffer, int timeoutMs) {
        if (connection == null || bulkIn == null) return -1;
        return connection.bulkTransfer(bulkIn, buffer, buffer.length, timeoutMs);
    }
}
