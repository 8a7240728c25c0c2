/*
 * Feeds reply frames to NFCReader through a pseudo-terminal and checks the UIDs and errors it
 * reports, the bytes it writes, and how checkDeviceConnect answers. The last byte of each frame is
 * the XOR of every byte after AA: 08^03^01^00^DE^AD^BE^EF = 28.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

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
public class NFCReaderTest {
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final NFCReader reader = new NFCReader(new NFCReader.OnReadResult() {
        @Override
        public void read(String uid) {
            events.add(uid);
        }

        @Override
        public void failed(String error) {
            events.add("failed: " + error);
        }
    });
    private PtyDevice device;

    @Before
    public void setUp() throws Exception {
        device = new PtyDevice();
    }

    @After
    public void tearDown() throws Exception {
        device.close();
    }

    @Test
    public void findCardReplyGivesUidInHexThenDecimal() throws Exception {
        reader.openNFCReader(device.port);
        // a leading byte, then length 8 (hex digits), 03 find card, type 01, UID DEADBEEF, XOR
        device.write("AA08030100DEADBEEF28");
        assertEquals("DEADBEEF", events.poll(5, TimeUnit.SECONDS));
        // With setReadMode(false), the UID comes out as its unsigned decimal value instead of hex
        // text: 0xDEADBEEF = 3735928559.
        reader.setReadMode(false);
        device.write("AA08030100DEADBEEF28");
        assertEquals("3735928559", events.poll(5, TimeUnit.SECONDS));
        // Type 05 in place of 01 (check byte 2C) gives an empty UID rather than a failure.
        device.write("AA08030500DEADBEEF2C");
        assertEquals("", events.poll(5, TimeUnit.SECONDS));

        // Command 04 in place of 03 goes to failed, not read.
        device.write("AA08040100DEADBEEF2F");
        assertEquals("failed: find card error", events.poll(5, TimeUnit.SECONDS));
        // Check byte 29 instead of 28: the frame is dropped and nothing is reported within 300 ms.
        device.write("AA08030100DEADBEEF29");
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));

        reader.sendHexData("0102");
        device.expect("0102");
        // After closeNFCReader, sendHexData writes nothing.
        reader.closeNFCReader();
        reader.sendHexData("03");
        device.expectSilence(100);
    }

    @Test
    public void checkDeviceConnectAnswersOnReplyOrSilence() throws Exception {
        // Any reply byte on the port answers true.
        reader.checkDeviceConnect(device.port, events::add);
        device.write("01");
        assertEquals(true, events.poll(5, TimeUnit.SECONDS));

        // The check needs no result listener; the 1000L overload sets how long it waits, so false
        // arrives after 1000 ms of looper time.
        NFCReader silent = new NFCReader(null);
        silent.checkDeviceConnect(device.port, 1000L, events::add);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(false, events.poll());
    }
}
