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
            public void onFail(int errCode) { events.add("fail " + errCode); }
            public void onFastFilter() { add("fast filter"); }
            public void onReadParam() { add("read param"); }
            public void onRangCal() { add("range cal"); }
            public void onSetParam() { add("set param"); }
        });
    }

    @After
    public void tearDown() throws Exception {
        Weigher.unInit();
        device.close();
    }

    private void call(Runnable command, String sent, String reply, String event) throws Exception {
        command.run();
        device.expect(sent);
        device.write(reply);
        assertEquals(event, PtyDevice.pollMain(events));
    }

    @Test
    public void weighsAndRunsEachCommandThroughTheScale() throws Exception {
        Weigher.init();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        device.expect("000502050C");
        device.write("00060202030003E8F8");
        assertEquals("init true", PtyDevice.pollMain(events));
        assertEquals("weight 0 1 1000", PtyDevice.pollMain(events));

        call(Weigher::getWeight, "000502050C", "00060200830001F480", "weight 0 0 -500");
        call(Weigher::zero, "006306036C", "006406056F", "zero");
        call(Weigher::tare, "006306016A", "006406056F", "tare");
        call(Weigher::readParam, "000523052D", "000623C1EA", "read param");
        call(Weigher::rangeCal, "006325004E20F6", "006425058E", "range cal");
        call(() -> Weigher.setIdentify(30), "00632E1EAF", "00642E0597", "set identify");
        call(Weigher::fastFilter, "006324000990", "006424058D", "fast filter");
        call(Weigher::readIdentify, "00052E0538", "00062E1E52", "identify 30");
        Weigher.setParam(12, 1, 300);
        device.expect("006323C10900012C7D");
    }

    @Test
    public void pcb941IsRefused() {
        ShadowBuild.setModel("pcb_941");
        Weigher.init();
        assertEquals("fail " + Weigher.ERR_PCB_NOT_SUPPORT, events.poll());
    }
}
