/*
 * Wraps the PrinterManager singleton as an instance API for a USB printer. initPrinter must run
 * first: it stores the context, enables the manager, registers a receiver for USB attach and
 * detach broadcasts and connects through a UsbPrinterIO, returning the connect code. Most other
 * methods forward their arguments to PrinterManager and return its code unchanged; the few that
 * catch exceptions return FAIL or 1 instead. The class and its nested receiver share the static
 * context, which the receiver uses to look up its log text.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import hardware.common.core.util.ResourceHelper;
import hardware.printer.core.io.PrinterIO;
import hardware.printer.core.io.UsbPrinterIO;
import hardware.printer.core.manager.PrinterManager;
import hardware.printer.core.util.ContextHolder;
import hardware.printer.core.util.PrinterLog;

public class APrinter {
    public static final int IMPACT_PRINTER = 0;
    public static final int THERMAL_PRINTER = 1;
    public static final int PRINTER_ALIGN_LEFT = 0;
    public static final int PRINTER_ALIGN_CENTER = 1;
    public static final int PRINTER_ALIGN_RIGHT = 2;
    /**
     * Result codes; forwarding methods pass PrinterManager's own value through, so only the catch
     * branches here pick one, and the encoding catches return 1, which is none of these.
     */
    public static final int SUCCESS = 0;
    public static final int FAIL = -1;
    public static final int ERR_PARAM = -2;
    public static final int STRINGLONG = -3;
    public static final int NOSUPPROT = -4;
    /**
     * Static so the static nested receiver can reach it; null until initPrinter runs.
     */
    private static Context mContext;

    public APrinter() {
    }

    public int initPrinter(Context iContext) {
        ContextHolder.init(iContext);
        mContext = iContext;
        PrinterManager.getInstance().setEnabled(true);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        intentFilter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        // The receiver is registered before connect, so a USB change during or after connecting is
        // seen.
        iContext.registerReceiver(new PrinterUsbCastReceiver(), intentFilter);
        PrinterIO iDevice = new UsbPrinterIO(iContext);
        return PrinterManager.getInstance().connect(iDevice);
    }

    public int disconnect() {
        return PrinterManager.getInstance().disconnect();
    }

    /**
     * Reports PrinterManager's state, which the receiver clears on USB changes.
     */
    public boolean isConnect() {
        return PrinterManager.getInstance().isConnected();
    }

    public int getStatus() {
        return PrinterManager.getInstance().getStatus();
    }

    public void fullCut() {
        PrinterManager.getInstance().fullCut();
    }

    public void halfCut() {
        PrinterManager.getInstance().halfCut();
    }

    public int curPaper(int distance, int position) {
        return PrinterManager.getInstance().cutPaper(distance, position);
    }

    public int printAndFeedPaper(int n) {
        return PrinterManager.getInstance().printAndFeedPaper(n);
    }

    public int selfTestPage() {
        return PrinterManager.getInstance().printSelfTestPage();
    }

    public int printString(String message) {
        try {
            return PrinterManager.getInstance().printString(message);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // An encoding failure returns 1, not FAIL.
            return 1;
        }
    }

    public int printRasterBitmap(Bitmap mBitmap, boolean toGray) {
        // This overload resets and then sets print mode 2 before the raster print; the
        // one-argument overload only resets.
        PrinterManager.getInstance().reset();
        PrinterManager.getInstance().setPrintMode(2);

        try {
            return PrinterManager.getInstance().printRasterBitmap(mBitmap, toGray);
        } catch (IOException e) {
            e.printStackTrace();
            return FAIL;
        }
    }

    public int printRasterBitmap(Bitmap mBitmap) {
        PrinterManager.getInstance().reset();

        try {
            return PrinterManager.getInstance().printRasterBitmap(mBitmap);
        } catch (IOException e) {
            e.printStackTrace();
            return FAIL;
        }
    }

    public int printBarCode(int barSystem, String printMessage) {
        try {
            // The character count is taken from printMessage, so it must not be null.
            return PrinterManager.getInstance().printBarCode(barSystem, printMessage.length(), printMessage);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return 1;
        }
    }

    public void setBarCodeHeight(int height) {
        PrinterManager.getInstance().setBarCodeHeight(height);
    }

    public void setBarCodeWidth(int width) {
        PrinterManager.getInstance().setBarCodeWidth(width);
    }

    public int printQRCode(String message, int moduleSizeMax, boolean isCut) {
        return PrinterManager.getInstance().printQRCode(message, moduleSizeMax, isCut);
    }

    public int printPDFCode(String message, int errorSize, int height, int width) {
        // Arrives as height, width but is forwarded as width, height.
        return PrinterManager.getInstance().printPDFCode(message, errorSize, width, height);
    }

    public void printFeed() {
        PrinterManager.getInstance().printFeed();
    }

    public int setAlignMode(int align) {
        return PrinterManager.getInstance().setAlignMode(align);
    }

    public int setLeftMargin(int nH) {
        // The first argument is fixed at 0; only nH comes from the caller.
        return PrinterManager.getInstance().setLeftMargin(0, nH);
    }

    public int setLineSpace(int nSpace) {
        return PrinterManager.getInstance().setLineSpace(nSpace);
    }

    public int resetLineSpace() {
        return PrinterManager.getInstance().resetLineSpace();
    }

    public int setCharRightSpace(int charSpace) {
        return PrinterManager.getInstance().setCharRightSpace(charSpace);
    }

    public int setPrintColorSize(int n) {
        return PrinterManager.getInstance().setPrintColorSize(n);
    }

    public int setCharSize(int enlargeW, int enlargeH) {
        return PrinterManager.getInstance().setCharSize(enlargeW, enlargeH);
    }

    public int setInterCharSet(int charSet) {
        return PrinterManager.getInstance().setInterCharSet(charSet);
    }

    /**
     * The array goes to PrinterManager with nothing added in this class.
     */
    public int sendOrder(byte[] order) {
        return PrinterManager.getInstance().sendOrder(order);
    }

    public int setAbsolutePosition(int nL, int nH) {
        return PrinterManager.getInstance().setAbsolutePosition(nL, nH);
    }

    public int setRelativePosition(int nL, int nH) {
        return PrinterManager.getInstance().setRelativePosition(nL, nH);
    }

    public int updateFirmware(File filePath) {
        return PrinterManager.getInstance().updateFirmware(filePath);
    }

    /**
     * Handles the USB broadcasts registered in initPrinter; it never connects, it only drops a USB
     * connection.
     */
    public static class PrinterUsbCastReceiver extends BroadcastReceiver {
        public PrinterUsbCastReceiver() {
        }

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            PrinterLog.log("action", action);
            // getAction is taken as non-null here, since the filter only admits the two USB
            // actions.
            if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
                // UsbManager puts the affected device under the "device" extra; a broadcast
                // without it is ignored.
                UsbDevice usbDevice = intent.getParcelableExtra("device");
                if (usbDevice != null) {
                    PrinterIO printerDevice = PrinterManager.getInstance().getPrinterIO();
                    // Any USB device change drops the link, whatever the device, but only when the
                    // current PrinterIO is a UsbPrinterIO.
                    if (printerDevice instanceof UsbPrinterIO) {
                        PrinterManager.getInstance().disconnect();
                        // The message is looked up by resource name with the context saved by
                        // initPrinter.
                        Log.e("printer", ResourceHelper.getString(APrinter.mContext, "wb_APrinter_disconnect"));
                    }
                }
            } else if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                // Attaching a device also disconnects an open USB link; nothing in this class
                // connects again except initPrinter.
                UsbDevice usbDevice = intent.getParcelableExtra("device");
                if (usbDevice != null) {
                    PrinterIO printerDevice = PrinterManager.getInstance().getPrinterIO();
                    if (printerDevice instanceof UsbPrinterIO) {
                        PrinterManager.getInstance().disconnect();
                        Log.e("printer", ResourceHelper.getString(APrinter.mContext, "wb_APrinter_disconnect"));
                    }
                }
            }

        }
    }
}
