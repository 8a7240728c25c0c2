/*
 * Opens BarCodeScanner on a pseudo-terminal, writes one framed scan, and checks that only the data
 * bytes reach scanResult as text.
 */
package example;

import static org.junit.Assert.assertEquals;

import com.zennetra.wbintelligenthardwaresdk.api.BarCodeScanner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.PtyDevice;

/** The README's example: a barcode scanner on a pseudo-terminal, played by this test. */
@RunWith(RobolectricTestRunner.class)
public class BarCodeScannerExample {

    @Test
    public void scanOneCode() throws Exception {
        // The listener may be called off the test thread, so the test waits on this queue with a
        // timeout.
        LinkedBlockingQueue<String> codes = new LinkedBlockingQueue<>();
        try (PtyDevice scanner = new PtyDevice()) {
            BarCodeScanner barCodeScanner = new BarCodeScanner();
            barCodeScanner.addScannerListener(new BarCodeScanner.ScannerListener() {
                @Override
                public void scanResult(String code) {
                    codes.add(code);
                }

                @Override
                public void failed(String error) {
                    codes.add("failed: " + error);
                }
            });
            barCodeScanner.openBarCodeScanner(scanner.port);

            // STX, length 3 (low byte first), "ABC", sum 0x00C6 (low byte first), ETX
            scanner.write("020300414243C60003");

            String code = codes.poll(5, TimeUnit.SECONDS);
            System.out.println("Scanned: " + code);
            assertEquals("ABC", code);
            // Closed inside the try, so the scanner stops before the pseudo-terminal is closed at
            // the end of the block.
            barCodeScanner.closeBarCodeScanner();
        }
    }
}
