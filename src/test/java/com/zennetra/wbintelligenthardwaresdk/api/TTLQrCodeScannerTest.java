/*
 * Checks that TTLQrCodeScanner splits incoming bytes into codes at each CR LF, hands each code on
 * without the CR LF, and holds an unfinished code until its CR LF arrives.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.PtyDevice;

@RunWith(RobolectricTestRunner.class)
public class TTLQrCodeScannerTest {

    @Test
    public void splitsCodesOnCrLfAndWaitsForTheRest() throws Exception {
        LinkedBlockingQueue<String> codes = new LinkedBlockingQueue<>();
        TTLQrCodeScanner scanner = new TTLQrCodeScanner();
        try (PtyDevice device = new PtyDevice()) {
            scanner.openTTLQrCodeScanner(device.port, new TTLQrCodeScanner.ScannerListener() {
                @Override
                public void scanResult(String barcode) {
                    codes.add(barcode);
                }

                @Override
                public void failed(String reason) {
                    codes.add("failed: " + reason);
                }
            });
            // Two codes in one write come as two calls, in order.
            device.write("ABC\r\nDEF\r\n".getBytes());
            assertEquals("ABC", codes.poll(5, TimeUnit.SECONDS));
            assertEquals("DEF", codes.poll(5, TimeUnit.SECONDS));

            device.write("GH".getBytes());
            // "GH" alone yields nothing even after 1200 ms; once "I\r\n" follows, the pieces are
            // joined into "GHI".
            assertNull(codes.poll(1200, TimeUnit.MILLISECONDS));
            device.write("I\r\n".getBytes());
            assertEquals("GHI", codes.poll(5, TimeUnit.SECONDS));
            scanner.closeTTLQrCodeScanner();
        }
    }
}
