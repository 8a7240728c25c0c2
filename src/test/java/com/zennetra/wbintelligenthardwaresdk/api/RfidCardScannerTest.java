/*
 * Checks RfidCardScanner's frame handling on a pseudo-terminal. A frame starts 55 AA, and its
 * payload reaches the listeners only when the last byte equals the XOR of the payload bytes before
 * it.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.PtyDevice;

@RunWith(RobolectricTestRunner.class)
public class RfidCardScannerTest {

    @Test
    public void checkedPayloadReachesListeners() throws Exception {
        LinkedBlockingQueue<String> cards = new LinkedBlockingQueue<>();
        RfidCardScanner scanner = new RfidCardScanner();
        scanner.addScannerListener(new RfidCardScanner.ScannerListener() {
            @Override
            public void scanResult(String barcode) {
                cards.add(barcode);
            }

            @Override
            public void failed(String reason) {
                cards.add("failed: " + reason);
            }
        });
        try (PtyDevice device = new PtyDevice()) {
            // Its fixed port /dev/ttyS5 is absent here: that open fails and the scanner goes on.
            scanner.openScanner(device.port);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));

            // 0A^0B = 01, so a check byte of 02 drops the frame and no listener is called within
            // 300 ms.
            device.write("55AA0A0B02");
            assertNull(cards.poll(300, TimeUnit.MILLISECONDS));
            // With 01, the payload 0A0B is delivered as hex text, without the 55AA header or the
            // check byte.
            device.write("55AA0A0B01");
            assertEquals("0A0B", cards.poll(5, TimeUnit.SECONDS));
            scanner.closeScanner();
        }
    }
}
