/*
 * Tests BarCodeScanner on a pseudo-terminal opened with 50 as its second argument. The listener
 * queues each code, or each failure as "failed: ". A frame here is 02, a little-endian length, the
 * data, a check byte and 00 03. For "ABC" the check byte is C6, the low byte of 0x41 + 0x42 +
 * 0x43.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.PtyDevice;

@RunWith(RobolectricTestRunner.class)
public class BarCodeScannerTest {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BarCodeScanner.ScannerListener listener = new BarCodeScanner.ScannerListener() {
        @Override
        public void scanResult(String code) {
            events.add(code);
        }

        @Override
        public void failed(String error) {
            events.add("failed: " + error);
        }
    };
    private PtyDevice device;
    private BarCodeScanner scanner;

    @Before
    public void setUp() throws Exception {
        device = new PtyDevice();
        scanner = new BarCodeScanner();
        scanner.addScannerListener(listener);
        scanner.openBarCodeScanner(device.port, 50);
    }

    @After
    public void tearDown() throws Exception {
        scanner.closeBarCodeScanner();
        device.close();
    }

    @Test
    public void badLengthFailsAndBadSumGivesNothing() throws Exception {
        // The length FF 00 claims 255 data bytes but only three follow, so the scanner reports a
        // data error.
        device.write("02FF00414243C60003");
        assertEquals("failed: scan data error", events.poll(5, TimeUnit.SECONDS));
        // A check byte of C7 instead of C6 drops the frame with no callback at all.
        device.write("020300414243C70003");
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        // A valid one-byte frame (41, check 41) still decodes after the two bad frames.
        device.write("02010041410003");
        assertEquals("A", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void removedListenerHearsNothing() throws Exception {
        scanner.removeScannerListener(listener);
        // The frame is valid, so the silence shows only that the listener was removed.
        device.write("020300414243C60003");
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
    }
}
