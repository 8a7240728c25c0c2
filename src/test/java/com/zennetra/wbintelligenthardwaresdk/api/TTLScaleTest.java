/*
 * Runs TTLScale against a pseudo-terminal. Open writes a probe, answers true on a reply, and then
 * leaves the probe port to be reopened for commands. Readings come back as ad, weight and info
 * calls carrying the scale address. Continuous reads poll one address each and pause while a
 * one-shot command for that address awaits its reply. Replies run from AA to FF, and the shown
 * replies with one wrong byte before FF are dropped.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.selvivo.tzc.dewoserialport.util.SerialPortUtil;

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
public class TTLScaleTest {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final TTLScale scale = new TTLScale(new TTLScale.OnScaleResult() {
        @Override
        public void ad(int address, int adValue) {
            events.add("ad " + address + " " + adValue);
        }

        @Override
        public void weight(int address, int weight) {
            events.add("weight " + address + " " + weight);
        }

        @Override
        public void info(int address, int targetAddress) {
            events.add("info " + address + " " + targetAddress);
        }

        @Override
        public void fail(String reason) {
            events.add("fail " + reason);
        }
    });
    private PtyDevice device;

    @Before
    public void setUp() throws Exception {
        device = new PtyDevice();
    }

    @After
    public void tearDown() throws Exception {
        scale.closeScale();
        SerialPortUtil.getInstance().closeSerialPort();
        device.close();
    }

    /**
     * Waits for SerialPortUtil to report the probe port closed, then lets the reopen happen, so
     * that no command is sent in between.
     */
    private void open() throws Exception {
        scale.openScale(device.port, 9600, connected -> events.add("open " + connected));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        device.expect("F1F2F3F4F5");
        device.write("AAF10000FF");
        assertEquals("open true", events.poll(5, TimeUnit.SECONDS));
        PtyDevice.await(() -> !SerialPortUtil.getInstance().getIsOpen());
        Thread.sleep(100); // the reader reopens the port for commands right after closing the probe
    }

    @Test
    public void readsAdWeightAndInfoAndSendsCommands() throws Exception {
        open();
        scale.readAD(1);
        device.expect("A101A0A2A2");
        device.write("AAA101A00001000143FF");
        // The reply gives address 1 and AD value 256; changing 43 to 44 drops it.
        assertEquals("ad 1 256", events.poll(5, TimeUnit.SECONDS));
        device.write("AAA101A00001000144FF");
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));

        scale.readWeight(1);
        device.expect("A301A2A4A4");
        device.write("AAA301000003E8FF");
        assertEquals("weight 1 1000", events.poll(5, TimeUnit.SECONDS));
        // The byte after the address set to 01 negates the weight: 03E8 = 1000 becomes -1000.
        device.write("AAA301010003E8FF");
        assertEquals("weight 1 -1000", events.poll(5, TimeUnit.SECONDS));

        // getInfo writes the same frame as the open probe; the reply AAF105000700FF gives address
        // 5 and target 7.
        scale.getInfo();
        device.expect("F1F2F3F4F5");
        device.write("AAF105000700FF");
        assertEquals("info 5 7", events.poll(5, TimeUnit.SECONDS));

        scale.zero(1);
        device.expect("AA01A9ABA9");
        scale.tare(1);
        device.expect("AB01AAACAC");
        scale.cancelTare(1);
        device.expect("AC01ABADAB");
        // The correction value 1000 is carried as 03E8.
        scale.correction(1, 1000);
        device.expect("AD0103E847");
        scale.inputParam(1, 99);
        device.expect("FA01030AF2");
        // Address 300 does not fit in a byte and goes out as 00.
        scale.readAD(300);
        device.expect("A100A0A2A3");
    }

    @Test
    public void continuousReadPausesForAOneShotCommand() throws Exception {
        open();
        scale.startContinuousRead(0);
        device.expect("A300A2A4A5");
        // The one-shot read interrupts the poll: after its frame the port stays quiet for 300 ms
        // until the reply, and then polling resumes.
        scale.readAD(0);
        device.skipUntil("A100A0A2A3");
        device.expectSilence(300);
        device.write("AAA100A00001000142FF");
        assertEquals("ad 0 256", events.poll(5, TimeUnit.SECONDS));
        device.skipUntil("A300A2A4A5");
        scale.stopContinuousRead(0);
        // Stopping ends the SendThread; the await holds until none is alive.
        PtyDevice.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof TTLScale.SendThread));
    }

    @Test
    public void eachContinuousReadResumesAndStops() throws Exception {
        open();
        scale.startContinuousRead(0);
        scale.startContinuousRead(1);
        scale.readAD(0);
        // Each address's poll pauses for its own readAD, and after the reply both polls come back.
        device.skipUntil("A100A0A2A3");
        scale.readAD(1);
        device.skipUntil("A101A0A2A2");
        device.write("AAA100A00001000142FF");
        device.skipUntil("A300A2A4A5");
        device.skipUntil("A301A2A4A4");

        // A repeated start and then stops for both addresses: after the sleep and drain, 300 ms of
        // silence shows no poll is left running.
        scale.startContinuousRead(0);
        scale.stopContinuousRead(0);
        scale.stopContinuousRead(1);
        Thread.sleep(150);
        device.drain();
        device.expectSilence(300);
    }

    @Test
    public void openOnASilentPortAfterAnOpenFails() throws Exception {
        open();
        // A second openScale on a port that no longer replies answers false after 3000 ms.
        scale.openScale(device.port, 9600, connected -> events.add("open " + connected));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("open false", events.poll());
    }

    @Test
    public void silentScaleAndCallsBeforeOpen() throws Exception {
        // Before any open, readWeight fails with "need init" at once, and after a failed open zero
        // fails the same way.
        scale.readWeight(0);
        assertEquals("fail need init", events.poll());
        scale.openScale(device.port, 9600, connected -> events.add("open " + connected));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("open false", events.poll());
        scale.zero(0);
        assertEquals("fail need init", events.poll());
    }
}
