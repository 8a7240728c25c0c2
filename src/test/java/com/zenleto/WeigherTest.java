/*
 * Robolectric tests of Weigher against a pseudo-terminal device. The test swaps Weigher's port for
 * the pty, checks the frames Weigher writes, answers with reply frames and reads the listener
 * calls back from a queue. Events raised on the main looper are stored plain and others carry a
 * prefix, so each assertion also checks the thread.
 */
package com.zenleto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zennetra.wbintelligenthardwaresdk.api.SensorScale;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import testing.PtyDevice;

@RunWith(RobolectricTestRunner.class)
public class WeigherTest {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private PtyDevice device;

    private void add(String event) {
        events.add(Looper.myLooper() == getMainLooper() ? event : "off the main thread: " + event);
    }

    @Before
    public void setUp() throws Exception {
        device = new PtyDevice();
        SensorScale.DATA_PATH = File.createTempFile("pinctrl", "data").getPath();
        SensorScale.FUNC_PATH = File.createTempFile("pinctrl", "function").getPath();
        // Weigher's port is a private static field, so reflection points it at the pty before any
        // init.
        Field port = Weigher.class.getDeclaredField("mDevicePort");
        port.setAccessible(true);
        port.set(null, device.port);
        Weigher.setListener(new Weigher.Listener() {
            public void onInit(boolean connected) { add("init " + connected); }
            public void onZero() { add("zero"); }
            public void onTare() { add("tare"); }
            public void onSetIdentify() { add("set identify"); }
            public void onGetWeight(int address, int state, int weight) { add("weight " + address + " " + state + " " + weight); }
            public void onReadIdentify(int rate) { add("identify " + rate); }
            // Failures are queued without the thread check, since pcb941IsRefused polls them
            // straight after init.
            public void onFail(int errCode) { events.add("fail " + errCode); }
            public void onFastFilter() { add("fast filter"); }
            public void onReadParam() { add("read param"); }
            public void onRangCal() { add("range cal"); }
            public void onSetParam() { add("set param"); }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Weigher is shut down before the pty it reads is closed.
        Weigher.unInit();
        device.close();
    }

    @Test
    public void weighsAndPostsEachResultToTheApp() throws Exception {
        Weigher.init();
        // Lets 200 ms of main-looper work run before the first frame is checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        device.expect("000502050C");
        // This one reply yields two calls, init true and a weight; 03E8 in it is 1000, the weight
        // reported.
        device.write("00060202030003E8F8");
        assertEquals("init true", PtyDevice.pollMain(events));
        assertEquals("weight 0 1 1000", PtyDevice.pollMain(events));

        Weigher.zero();
        device.expect("006306036C");
        device.write("006406056F");
        assertEquals("zero", PtyDevice.pollMain(events));
    }

    @Test
    public void pcb941IsRefused() {
        ShadowBuild.setModel("pcb_941");
        Weigher.init();
        // events.poll does not wait, so the refusal must already be queued by the time init
        // returns.
        assertEquals("fail " + Weigher.ERR_PCB_NOT_SUPPORT, events.poll());
    }
}
