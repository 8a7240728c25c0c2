/*
 * Drives LockControl against a pseudo-terminal that plays the lock board. Each test makes the
 * board expect a command frame given as hex, writes back a reply frame, and reads the listener's
 * calls as strings from one queue. Connect timeouts are reached by advancing Robolectric's
 * main-looper clock with idleFor, not by real waiting. In every frame shown, the last byte is the
 * XOR of the bytes before it, e.g. 80^01^01^33 = B3 and 80^01^01^00 = 80.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.selvivo.tzc.dewoserialport.util.SerialPortUtil;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.PtyDevice;

@RunWith(RobolectricTestRunner.class)
public class LockControlTest {
    /**
     * Both result callbacks and every connect listener add to this one queue, so the poll order is
     * the order in which the lock code reported.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final LockControl lock = new LockControl(new LockControl.OnLockResult() {
        @Override
        public void openResult(boolean res) {
            events.add("open " + res);
        }

        @Override
        public void status(boolean open) {
            events.add("status " + open);
        }
    });
    private PtyDevice device;

    @Before
    public void setUp() throws Exception {
        device = new PtyDevice();
    }

    @After
    public void tearDown() throws Exception {
        // SerialPortUtil is a singleton shared by all tests, so its port is closed before the
        // pseudo-terminal it was opened on goes away.
        SerialPortUtil.getInstance().closeSerialPort();
        device.close();
    }

    @Test
    public void connectThenOpenAndStatus() throws Exception {
        lock.connectLockControl(device.port, connected -> events.add("connected " + connected));
        device.expect("80010133B3");
        device.write("8001010080");
        assertEquals("connected true", events.poll(5, TimeUnit.SECONDS));
        Thread.sleep(100); // the reader keeps the port for commands right after telling the listener

        lock.lockOpen(3);
        device.expect("8A01031199");
        device.write("8A01030088");
        // Status 00 with a matching check byte (8A^01^03^00 = 88) reports true.
        assertEquals("open true", events.poll(5, TimeUnit.SECONDS));
        // Status 11 reports false.
        device.write("8A01031199");
        assertEquals("open false", events.poll(5, TimeUnit.SECONDS));
        // The same 00 status with check byte 89 instead of 88 also reports false.
        device.write("8A01030089");
        assertEquals("open false", events.poll(5, TimeUnit.SECONDS));

        lock.lockStatus(2);
        device.expect("80010233B0");
        device.write("8001020083");
        assertEquals("status true", events.poll(5, TimeUnit.SECONDS));
        lock.closeLockControl();

        // Reconnecting after closeLockControl still sends the probe, but no reply comes, so false
        // arrives once 3000 ms of looper time pass.
        lock.connectLockControl(device.port, connected -> events.add("connected " + connected));
        device.expect("80010133B3");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("connected false", events.poll());
    }

    @Test
    public void connectFailsAfterThreeSecondsOfSilence() throws Exception {
        lock.connectLockControl(device.port, connected -> events.add("connected " + connected));
        device.expect("80010133B3");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        // At 2900 ms nothing has been reported yet; the false comes only when the clock reaches
        // 3000 ms.
        assertNull(events.poll());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("connected false", events.poll());
        // After the failed connect, lockOpen puts nothing on the port.
        lock.lockOpen(3);
        device.expectSilence(100);
    }

    @Test
    public void connectToAFileThatIsNoSerialPortFails() throws Exception {
        lock.connectLockControl(File.createTempFile("lock", "port").getPath(), connected -> events.add("connected " + connected));
        // A plain file fails at once, before any looper time passes, and no second false follows
        // when the 3000 ms mark is reached.
        assertEquals("connected false", events.poll());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(events.poll());
    }
}
