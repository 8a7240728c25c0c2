/*
 * Drives a USB thermal printer through a UsbDeviceManager. connect accepts only a device whose
 * vendor id is 0x483, attaches it and queues an initial command. Every later call builds command
 * bytes with BrightekCommandM, or raster bytes with BitmapUtils, and queues them with writeAsync.
 * No method reports whether its write succeeded, so connect has to come first. printText sends raw
 * GBK bytes, while printTextImage sends the text as a rendered image.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import com.zennetra.wbintelligenthardwaresdk.printer.BrightekCommandM;

import java.io.UnsupportedEncodingException;

import printer.support.util.BitmapUtils;
import printer.support.util.UsbDeviceManager;

/**
 * Each method sends one printer command through UsbDeviceManager, and BrightekCommandM builds the
 * command bytes. The handler passed in also gets the barcode result messages.
 */
public class BPrinter {
    /**
     * Read only by printBarCode, which posts message 100028 when it rejects the data and 100027
     * when it queues the command.
     */
    private final Handler mHandler;
    public UsbDeviceManager mThermalService;

    public BPrinter(Handler handler, Context context) {
        this.mThermalService = new UsbDeviceManager(handler, context);

        this.mHandler = handler;
    }

    /**
     * A device with any other vendor id returns false without the manager being touched. True
     * means only that the device was attached and the first command was queued, not that the write
     * finished.
     */
    public boolean connect(UsbDevice usbDevice) {
        if (usbDevice.getVendorId() == 0x483) {
            this.mThermalService.attachDevice(usbDevice);
            this.mThermalService.writeAsync(BrightekCommandM.t1b40());
            return true;
        } else {
            return false;
        }
    }

    public void disconnect() {
        this.mThermalService.closeAll();
    }

    public void enter() {
        this.mThermalService.writeAsync(BrightekCommandM.t0D());
    }

    public void feed() {
        this.mThermalService.writeAsync(BrightekCommandM.t0A());
    }

    public void feedPaper(int cmd) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b4a(cmd));
    }

    public void chooseLib(int mode) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b38(mode));
    }

    public void grayscalePrint(int mode) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b6d(mode));
    }

    public void setPrintWidth(int width) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b55(width));
    }

    public void setPrintHeight(int height) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b56(height));
    }

    public void setPrintSize(int mode) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b57(mode));
    }

    public void printUnderLine(int width) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b2d(width));
    }

    public void printOverLine(int mode) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b2b(mode));
    }

    public void reverseColor(int mode) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b69(mode));
    }

    public void reverseDirection(int mode) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b63(mode));
    }

    public void charRotationPrint(int direction) {
        this.mThermalService.writeAsync(BrightekCommandM.t1c49(direction));

    }

    public void setLineSpace(int height) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b31(height));

    }

    public void setTextSpace(int width) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b70(width));

    }

    public void setAlignType(int alignType) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b61(alignType));

    }

    //tab

    public void verticalTab(int line1, int line2, int line3
            , String leftRightRatio
            , String upDownRatio
            , String pixelRatio) {
        // The three position values and the three ratio strings go straight to the command
        // builder; the array overload below lets the caller supply any number of values.
        this.mThermalService.writeAsync(BrightekCommandM.t1b42_3(line1, line2, line3
                , leftRightRatio, upDownRatio, pixelRatio));

    }

    public void verticalTab(String[] value) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b42(value));
    }

    public void horizontalTab(int h1, int h2, int h3
            , String leftRightRatio
            , String upDownRatio
            , String pixelRatio) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b44_3(h1, h2, h3,
                leftRightRatio, upDownRatio, pixelRatio));
    }

    public void horizontalTab(int[] h, String[] v) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b44(h, v));
    }

    public void setRightSpace(int space) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b51(space));
    }

    public void setLeftSpace(int space) {
        this.mThermalService.writeAsync(BrightekCommandM.t1b6c(space));
    }

    //print text
    public void printText(String txt) throws UnsupportedEncodingException {
        // Encoded as GBK with no line terminator appended. This throws if that charset is
        // unavailable on the device.
        this.mThermalService.writeAsync(txt.getBytes("gbk"));
    }

    //print text with bitmap mode
    public void printTextImage(String text, int textSize, int maxWidth, int lineSpace) {
        // The text is wrapped into a bitmap maxWidth pixels wide, then converted to raster bytes
        // without dithering.
        Bitmap bmp = BitmapUtils.textToBitmap(textSize, text, maxWidth, lineSpace);
        this.mThermalService.writeAsync(BitmapUtils.toRasterBytesNoDither(bmp, maxWidth));
    }

    //print bar code

    public void printBarCode(int mode, String codeData) {
        // Only modes 65, 66, 67, 68 and 70 are checked; any other mode is sent without validation.
        // For example, mode 66 accepts "0123456" but rejects "1234567" because it does not start
        // with 0, and rejects "01234567" because it has eight digits.
        switch (mode) {
            case 65:
                String UPCA_STR = "^[0-9]{1,11}$";
                if (!codeData.matches(UPCA_STR)) {
                    mHandler.sendEmptyMessage(100028);
                    return;
                }
                break;
            case 66:
                String UPCE_STR = "^[0-9]{1,7}$";
                if (!codeData.matches(UPCE_STR) || !codeData.startsWith("0")) {
                    mHandler.sendEmptyMessage(100028);
                    return;
                }
                break;
            case 67:
                String AEN_13_STR = "^[0-9]{1,12}$";
                if (!codeData.matches(AEN_13_STR)) {
                    mHandler.sendEmptyMessage(100028);
                    return;
                }
                break;
            case 68:
                String AEN_8_STR = "^[0-9]{1,7}$";
                if (!codeData.matches(AEN_8_STR)) {
                    mHandler.sendEmptyMessage(100028);
                    return;
                }

                break;
            case 70:
                // digits only, even count
                String CODE128_STR = "^[0-9]+$";
                // Example: "1234" passes, while "123" (odd length) and "12a4" (not digits) both
                // post 100028 and return.
                if (codeData.length() % 2 != 0 || !codeData.matches(CODE128_STR)) {
                    mHandler.sendEmptyMessage(100028);
                    return;
                }
                break;

        }
        this.mThermalService.writeAsync(BrightekCommandM.t1d6b(mode, codeData));
        // Posted once the command has been queued, not after the printer has printed it.
        mHandler.sendEmptyMessage(100027);
    }

    public void setHRIChar(int position) {
        this.mThermalService.writeAsync(BrightekCommandM.t1d48(position));
    }

    public void setBarHeight(int height) {
        this.mThermalService.writeAsync(BrightekCommandM.t1d68(height));

    }

    public void setBarWidth(int width) {
        this.mThermalService.writeAsync(BrightekCommandM.t1d77(width));

    }

    public void printPDF417(String data) {
        this.mThermalService.writeAsync(BrightekCommandM.t1d28Pdf417(data));

    }

    public void printQRCode(String data) {
        this.mThermalService.writeAsync(BrightekCommandM.t1d28Qr(data));

    }

    //print bit map layer

    public void printBitmap(Bitmap bitmap, int bHeight) {
        // The raster width is taken from the bitmap itself, while the height is supplied by the
        // caller.
        this.mThermalService.writeAsync(BitmapUtils.toRasterBytes(bitmap, bitmap.getWidth(), bHeight));
    }

    public void bold(int open) {
        this.mThermalService.writeAsync(BrightekCommandM.t1f5535(open));
    }

    public void buzzerBeep() {
        this.mThermalService.writeAsync(BrightekCommandM.t1b1e());
    }

}
