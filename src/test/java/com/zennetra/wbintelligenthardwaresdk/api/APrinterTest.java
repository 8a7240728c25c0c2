/*
 * Robolectric tests of APrinter over a shadowed USB connection. Each command's return code is
 * checked, and the bytes it wrote are read from the connection's outgoing stream as hex. The first
 * test attaches a printer-class device, runs every command, then checks parameter refusals, a
 * status read and a detach. The second shows that a vendor-class device alone is not taken as a
 * printer.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testing.UsbBulkIn;
import testing.UsbDevices;

/**
 * The UsbBulkIn shadows replace the platform USB connection and request, so the test can read what
 * is written and feed in replies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbBulkIn.Connection.class, UsbBulkIn.Request.class})
public class APrinterTest {
    private final APrinter printer = new APrinter();
    private InputStream outgoing;

    @After
    public void tearDown() {
        // Disconnecting after each test keeps a connection from carrying over.
        printer.disconnect();
    }

    // Reads exactly length / 2 bytes, two hex digits each, so each check takes only that command's
    // output and the next one starts aligned; the hex also serves as the failure message.
    private void sends(IntSupplier command, String bytes) throws Exception {
        assertEquals(bytes, APrinter.SUCCESS, command.getAsInt());
        assertEquals(bytes, UsbDevices.read(outgoing, bytes.length() / 2));
    }

    @Test
    public void printsThroughTheUsbPrinter() throws Exception {
        UsbDevice device = UsbDevices.attach("/dev/bus/usb/001/004", 0x0483, 0x5720, UsbConstants.USB_CLASS_PRINTER, true);
        assertEquals(APrinter.SUCCESS, printer.initPrinter(RuntimeEnvironment.getApplication()));
        assertTrue(printer.isConnect());
        outgoing = UsbBulkIn.Connection.latest().getOutgoingDataStream();

        sends(() -> printer.printString("你好 abc"), "C4E3BAC320616263");
        sends(() -> printer.printBarCode(73, "123"), "1D6B4903313233");
        // The trailing 1D5600 matches fullCut's bytes and comes from the last argument being true;
        // size 4 ends the first command, and "hi" is 6869 after the length 05 00, which counts the
        // five bytes that follow it.
        sends(() -> printer.printQRCode("hi", 4, true), "1D286B0300314304" + "1D286B05003150306869"
                + "1D286B0300315130" + "1D5600");
        sends(() -> printer.printPDFCode("hi", 1, 3, 2), "1D286B0300304302" + "1D286B0300304403" + "1D286B040030453031"
                + "1D286B05003050306869" + "1D286B0300305130");
        Bitmap bitmap = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(7, 1, Color.BLACK);
        // Each row goes out under its own header as one byte of eight pixels, high bit first: the
        // black leftmost pixel in row 0 gives 80 and the black rightmost pixel in row 1 gives 01.
        sends(() -> printer.printRasterBitmap(bitmap), "1B40" + "1D76300001000100" + "80" + "1D76300001000100" + "01");
        sends(() -> { printer.fullCut(); return APrinter.SUCCESS; }, "1D5600");
        sends(() -> { printer.halfCut(); return APrinter.SUCCESS; }, "1D5601");
        sends(() -> { printer.printFeed(); return APrinter.SUCCESS; }, "0A");
        // Numeric arguments go out as single bytes: 80 is 0x50 and 3 is 03.
        sends(() -> { printer.setBarCodeHeight(80); return APrinter.SUCCESS; }, "1D6850");
        sends(() -> { printer.setBarCodeWidth(3); return APrinter.SUCCESS; }, "1D7703");
        sends(() -> printer.curPaper(10, 0), "1D56410A");
        sends(() -> printer.printAndFeedPaper(3), "1B6403");
        sends(() -> printer.setAlignMode(APrinter.PRINTER_ALIGN_CENTER), "1B6101");
        sends(() -> printer.setLeftMargin(20), "1D4C0014");
        sends(() -> printer.setLineSpace(30), "1B331E");
        sends(printer::resetLineSpace, "1B32");
        sends(() -> printer.setCharRightSpace(2), "1B2002");
        sends(() -> printer.setPrintColorSize(5), "122305");
        // Both values share one byte, 0x12, first value in the high digit; a first value of 8 is
        // refused below.
        sends(() -> printer.setCharSize(1, 2), "1D2112");
        sends(() -> printer.setInterCharSet(15), "1B520F");
        sends(() -> printer.setAbsolutePosition(1, 2), "1B240102");
        sends(() -> printer.setRelativePosition(1, 2), "1B5C0102");
        sends(() -> printer.sendOrder(new byte[]{1, 2}), "0102");
        sends(printer::selfTestPage, "1D284102000002");
        File firmware = File.createTempFile("firmware", ".bin");
        Files.write(firmware.toPath(), new byte[]{0x55, (byte) 0xAA});
        sends(() -> printer.updateFirmware(firmware), "55AA");

        assertEquals(APrinter.ERR_PARAM, printer.setAlignMode(3));
        assertEquals(APrinter.ERR_PARAM, printer.setCharSize(8, 0));
        assertEquals(APrinter.ERR_PARAM, printer.printBarCode(10, "123"));

        // The status byte is queued before getStatus asks, so its read finds 0x12; the request it
        // sent is 100401.
        UsbBulkIn.Connection.latest().writeIncomingData(new byte[]{0x12});
        assertEquals(0x12, printer.getStatus());
        assertEquals("100401", UsbDevices.read(outgoing, 3));

        // The detach is delivered once the main looper idles; after that, isConnect is false and
        // commands return FAIL.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(getMainLooper()).idle();
        assertFalse(printer.isConnect());
        assertEquals(APrinter.FAIL, printer.printString("x"));
    }

    @Test
    public void withoutAPrinterInitFails() {
        // A vendor-specific device is the only one attached, so init finds no printer and returns
        // FAIL.
        UsbDevices.attach("/dev/bus/usb/001/005", 0x1A86, 0x7523, UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        assertEquals(APrinter.FAIL, printer.initPrinter(RuntimeEnvironment.getApplication()));
        assertFalse(printer.isConnect());
    }
}
