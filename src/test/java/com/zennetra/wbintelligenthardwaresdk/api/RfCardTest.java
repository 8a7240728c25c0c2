/*
 * Opens RfCard on a pseudo-terminal and checks the bytes that its UID-read and block-write
 * commands put on the wire. It also checks that an unrecognised reply reaches no listener, that
 * close shuts the shared SerialPortUtil port, and that the open check answers false once 3000 ms
 * of looper time have passed.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.selvivo.tzc.dewoserialport.util.SerialPortUtil;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.PtyDevice;

@RunWith(RobolectricTestRunner.class)
public class RfCardTest {

    /** The frame markers are hidden values (""): commands carry no header and no reply is taken. */
    @Test
    public void commandsReachTheReader() throws Exception {
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        RfCard card = new RfCard(new RfCard.OnRfCardListener() {
            @Override
            public void readUid(String uid) {
                events.add("uid " + uid);
            }

            @Override
            public void readBlockData(String data) {
                events.add("block " + data);
            }

            @Override
            public void feedback(int code) {
                events.add("feedback " + code);
            }
        });
        try (PtyDevice device = new PtyDevice()) {
            card.open(device.port, connected -> events.add("open " + connected));
            // Moves the looper clock 200 ms, well short of the 3000 ms at which the open check
            // gives up, so no open answer is queued yet.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));

            card.readUidBlock("01020304");
            device.expect("00");
            // The hex arguments go out as raw bytes: 01, six FF bytes, the 16 data bytes, then 01.
            card.writeUidBlock("01020304", "00112233445566778899AABBCCDDEEFF");
            device.expect("01FFFFFFFFFFFF00112233445566778899AABBCCDDEEFF01");
            // A reply of this shape is not taken, so no listener is called within 500 ms.
            device.write("0403440001020304050607");
            assertNull(events.poll(500, TimeUnit.MILLISECONDS));
            card.close();
            assertFalse(SerialPortUtil.getInstance().getIsOpen());
            // no reply is recognised, so the check tells false when its time is up
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
            // The open check's answer comes only now, after close, once the looper clock passes
            // 3000 ms.
            assertEquals("open false", events.poll());
        }
    }
}
