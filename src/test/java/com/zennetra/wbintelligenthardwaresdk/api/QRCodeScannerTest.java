/*
 * Runs QRCodeScanner, and the SerialPortUtil singleton under it, against a pseudo-terminal. Scans
 * arrive as text or hex, the scan start and stop commands reach the port, READ_END_0D_MODE ends a
 * record on carriage return and also passes on a long run without one, and checkDeviceConnect
 * answers true on a probe reply and false when its wait runs out. Every open and check goes
 * through the one shared SerialPortUtil, so tearDown closes the scanner and the util both.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selvivo.tzc.dewoserialport.util.SerialPortUtil;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.PtyDevice;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerTest {
    /**
     * Holds both scanned strings and the Boolean answers of the checks, hence Object.
     */
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final QRCodeScanner scanner = new QRCodeScanner();
    private PtyDevice device;

    @Before
    public void setUp() throws Exception {
        device = new PtyDevice();
    }

    @After
    public void tearDown() throws Exception {
        scanner.closeQRCodeScanner();
        SerialPortUtil.getInstance().closeSerialPort();
        device.close();
    }

    @Test
    public void deliversScansAsStringOrHex() throws Exception {
        scanner.openQRCodeScanner(device.port, 9600, QRCodeScanner.READ_STRING_MODE, results::add);
        device.write("hello".getBytes());
        assertEquals("hello", results.poll(5, TimeUnit.SECONDS));
        // While the scanner is open, the util's start and stop calls each write a fixed three-byte
        // frame.
        assertTrue(SerialPortUtil.getInstance().sendScanStart());
        device.expect("1A540D");
        assertTrue(SerialPortUtil.getInstance().sendScanStop());
        device.expect("1A550D");
        scanner.closeQRCodeScanner();

        // Reopened in hex mode, each byte comes back as two hex digits: "hi" is 68 69.
        scanner.openQRCodeScanner(device.port, 9600, QRCodeScanner.READ_HEX_MODE, 50L, results::add);
        device.write("hi".getBytes());
        assertEquals("6869", results.poll(5, TimeUnit.SECONDS));
        // the closed port's reader has ended instead of reading the reopened port too
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof SerialPortUtil.ReadThread).count());
    }

    @Test
    public void endModeHandsOnAFullBufferWithoutCr() throws Exception {
        SerialPortUtil util = SerialPortUtil.getInstance();
        util.setPath(device.port);
        util.setSerilaPortResult(comBean -> results.add(new String(comBean.bRec)));
        // Drives the util directly, with no scanner, in the mode that ends a record on 0D.
        util.startSerialPort(SerialPortUtil.READ_END_0D_MODE);
        byte[] full = new byte[1024];
        Arrays.fill(full, (byte) 'A');
        // A 1024-byte run with no CR is still delivered whole, as one record.
        device.write(full);
        assertEquals(new String(full), String.valueOf(results.poll(5, TimeUnit.SECONDS)));
        device.write("CD\r".getBytes());
        // "CD\r" gives "CD": the CR ends the record and is not part of it.
        assertEquals("CD", results.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void checkAnswersTrueOnTheProbeReply() throws Exception {
        // The check writes 43; any reply answers true, and the check then closes the port, which
        // the await confirms before the next check reopens it.
        scanner.checkDeviceConnect(device.port, QRCodeScanner.READ_STRING_MODE, results::add);
        device.expect("43");
        device.write("12345".getBytes());
        assertEquals(true, results.poll(5, TimeUnit.SECONDS));
        PtyDevice.await(() -> !SerialPortUtil.getInstance().getIsOpen());

        scanner.checkDeviceConnect(device.port, QRCodeScanner.READ_STRING_MODE, results::add);
        device.expect("43");
        // With the default wait, no reply within 3000 ms of looper time answers false.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(false, results.poll());
    }

    @Test
    public void checkAnswersFalseOnSilence() throws Exception {
        // The 1000L overload shortens the wait to one second, and the port is left closed after
        // the false.
        scanner.checkDeviceConnect(device.port, QRCodeScanner.READ_STRING_MODE, 1000L, results::add);
        device.expect("43");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(false, results.poll());
        assertTrue(!SerialPortUtil.getInstance().getIsOpen());
    }
}
