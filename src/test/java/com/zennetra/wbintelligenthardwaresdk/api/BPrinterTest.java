/*
 * Tests BPrinter over shadowed USB by checking the exact bytes each command sends. Handler message
 * codes are collected in a queue. sends() runs one command and compares the next bytes of the
 * outgoing stream with a hex string. Reads consume the stream in order, so each check starts where
 * the previous one ended, and any unchecked bytes would shift every later comparison.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import testing.PtyDevice;
import testing.UsbBulkIn;
import testing.UsbDevices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbBulkIn.Connection.class, UsbBulkIn.Request.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BPrinterTest {
    private final LinkedBlockingQueue<Integer> messages = new LinkedBlockingQueue<>();
    private BPrinter printer;
    private InputStream outgoing;

    @Before
    public void setUp() {
        // Messages are posted to the main looper, so they are read with PtyDevice.pollMain instead
        // of polling the queue directly.
        printer = new BPrinter(new Handler(getMainLooper(), message -> messages.add(message.what)), RuntimeEnvironment.getApplication());
    }

    private void sends(Runnable command, String bytes) throws Exception {
        command.run();
        // The hex string has two characters per byte, so half its length is the number of bytes to
        // read.
        assertEquals(bytes, UsbDevices.read(outgoing, bytes.length() / 2));
    }

    @Test
    public void sendsEachCommandToThePrinter() throws Exception {
        UsbDevice other = UsbDevices.attach("/dev/bus/usb/001/006", 0x1A86, 0x7523, UsbConstants.USB_CLASS_PRINTER, true);
        // A printer-class device with vendor 0x1A86 and product 0x7523 is refused, while the one
        // below with 0x483 and 0x5740 is accepted.
        assertFalse(printer.connect(other));
        UsbDevice device = UsbDevices.attach("/dev/bus/usb/001/007", 0x483, 0x5740, UsbConstants.USB_CLASS_PRINTER, true);
        assertTrue(printer.connect(device));
        outgoing = UsbBulkIn.Connection.latest().getOutgoingDataStream();
        // Connecting sends 1B 40 before any command.
        assertEquals("1B40", UsbDevices.read(outgoing, 2));

        sends(printer::enter, "0D");
        sends(printer::feed, "0A");
        sends(() -> printer.feedPaper(5), "1B4A05");
        sends(() -> printer.chooseLib(1), "1B3801");
        sends(() -> printer.grayscalePrint(1), "1B6D01");
        sends(() -> printer.setPrintWidth(2), "1B5502");
        sends(() -> printer.setPrintHeight(2), "1B5602");
        sends(() -> printer.setPrintSize(1), "1B5701");
        sends(() -> printer.printUnderLine(1), "1B2D01");
        sends(() -> printer.printOverLine(1), "1B2B01");
        sends(() -> printer.reverseColor(1), "1B6901");
        sends(() -> printer.reverseDirection(1), "1B6301");
        sends(() -> printer.charRotationPrint(1), "1C4901");
        sends(() -> printer.setLineSpace(8), "1B3108");
        sends(() -> printer.setTextSpace(2), "1B7002");
        sends(() -> printer.setAlignType(1), "1B6101");
        // The tab positions 01 02 03 follow 1B 42 and end with 00. Each text then follows a 0B,
        // and the line ends with 0A.
        sends(() -> printer.verticalTab(1, 2, 3, "a", "b", "c"), "1B42010203000B610B620B630A");
        // The array form parses the strings as positions, so "1" and "2" become 01 02 and no text
        // is sent.
        sends(() -> printer.verticalTab(new String[]{"1", "2"}), "1B42010200");
        // Horizontal tabs follow the same layout with 1B 44 and 09 before each text.
        sends(() -> printer.horizontalTab(8, 16, 24, "a", "b", "c"), "1B44081018000961096209630A");
        sends(() -> printer.horizontalTab(new int[]{8}, new String[]{"x"}), "1B440800" + "09780A");
        sends(() -> printer.setRightSpace(2), "1B5102");
        sends(() -> printer.setLeftSpace(2), "1B6C02");
        sends(() -> printer.setHRIChar(2), "1D4802");
        sends(() -> printer.setBarHeight(80), "1D6850");
        sends(() -> printer.setBarWidth(3), "1D7703");
        // The length 05 00 counts the three bytes 30 50 30 (31 50 30 for QR) plus the two bytes of
        // "hi". The second command follows with length 03 00.
        sends(() -> printer.printPDF417("hi"), "1D286B05003050306869" + "1D286B0300305130");
        sends(() -> printer.printQRCode("hi"), "1D286B05003150306869" + "1D286B0300315130");
        sends(() -> printer.bold(1), "1F553501");
        sends(printer::buzzerBeep, "1B1E");
        sends(() -> {
            try {
                // 你好 goes out in the GBK encoding, 2 bytes per character: C4E3 then BAC3.
                printer.printText("你好");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, "C4E3BAC3");

        assertEquals(Integer.valueOf(100026), PtyDevice.pollMain(messages));
        assertEquals(Integer.valueOf(100021), PtyDevice.pollMain(messages));
        // Content not valid for the type, letters for 65 and three digits for 70, sends nothing
        // and posts 100028 each time.
        printer.printBarCode(65, "12a");
        printer.printBarCode(70, "123");
        assertEquals(Integer.valueOf(100028), PtyDevice.pollMain(messages));
        assertEquals(Integer.valueOf(100028), PtyDevice.pollMain(messages));
        // Type 65 is sent as 41, then the count 04, then the four ASCII digits, and success posts
        // 100027.
        sends(() -> printer.printBarCode(65, "0123"), "1D6B410430313233");
        assertEquals(Integer.valueOf(100027), PtyDevice.pollMain(messages));

        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        // A black 16-pixel-wide bitmap packs eight pixels per byte, so the width field is 02 00
        // and each data byte is FF.
        sends(() -> printer.printBitmap(bitmap, 1), "1D76300002000100" + "FFFF");
        printer.printTextImage("hi", 20, 64, 1);
        // Only the header of the text image is checked; its remaining bytes are left unread.
        assertEquals("1D76300008000100", UsbDevices.read(outgoing, 8));

        printer.disconnect();
        assertEquals(Integer.valueOf(100022), PtyDevice.pollMain(messages));
    }
}
