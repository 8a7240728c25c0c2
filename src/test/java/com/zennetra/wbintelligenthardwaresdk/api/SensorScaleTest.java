/*
 * Exercises SensorScale over a pseudo-terminal and two temporary files set as its pin data and
 * function paths. It covers open's weight probe, weight decoding, each command's bytes and
 * acknowledgement, continuous polling, config, and the pin write around a send. Every frame shown
 * ends in the low byte of the sum of the bytes before it, e.g. 00+05+02+05 = 0C and
 * 06+02+02+03+03+E8 = F8. Commands given an OperateSuccessListener call it on their
 * acknowledgement, and sends() waits until the scale clears that listener before the next command.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.selvivo.tzc.dewoserialport.util.SerialPortUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.PtyDevice;

@RunWith(RobolectricTestRunner.class)
public class SensorScaleTest {
    /**
     * Every callback adds one string here; ok adds "ok".
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final SensorScale.OperateSuccessListener ok = () -> events.add("ok");
    private final SensorScale scale = new SensorScale(new SensorScale.OnScaleResult() {
        @Override
        public void readWeight(int deviceBit, int state, double weight) {
            events.add("weight " + deviceBit + " " + state + " " + weight);
        }

        @Override
        public void readIdentify(int result) {
            events.add("identify " + result);
        }

        @Override
        public void fail(int error) {
            events.add("fail " + error);
        }
    });
    private PtyDevice device;
    private File data;
    private File func;

    @Before
    public void setUp() throws Exception {
        device = new PtyDevice();
        data = File.createTempFile("pinctrl", "data");
        func = File.createTempFile("pinctrl", "function");
        // DATA_PATH, FUNC_PATH and no485Pin are static and outlive a test, so each test resets
        // them; one test turns no485Pin on.
        SensorScale.DATA_PATH = data.getPath();
        SensorScale.FUNC_PATH = func.getPath();
        SensorScale.no485Pin = false;
    }

    @After
    public void tearDown() throws Exception {
        scale.stopContinuousRead();
        scale.closeScale();
        SerialPortUtil.getInstance().closeSerialPort();
        device.close();
    }

    /**
     * The first good reply to the weight probe both opens the scale and is decoded as a reading:
     * 03E8 = 1000 gives 1.0.
     */
    private void open() throws Exception {
        scale.openScale(device.port, SensorScale.BAUD_485, connected -> events.add("open " + connected));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        device.expect("000502050C");
        device.write("00060202030003E8F8");
        assertEquals("open true", events.poll(5, TimeUnit.SECONDS));
        assertEquals("weight 0 1 1.0", events.poll(5, TimeUnit.SECONDS));
    }

    /**
     * Runs a command and checks the exact bytes it wrote. When a reply is given, it writes the
     * reply and expects the event, using the sent hex as the assertion message so that a failure
     * names the step. A null reply expects no answer and skips the wait.
     */
    private void sends(Runnable command, String sent, String reply, String event) throws Exception {
        command.run();
        device.expect(sent);
        if (reply != null) {
            device.write(reply);
            assertEquals(sent, event, events.poll(5, TimeUnit.SECONDS));
            // The reader clears the success listener just after calling it: the next command,
            // which sets its own, waits for that.
            Field listener = SensorScale.class.getDeclaredField("mOperateSuccessListener");
            listener.setAccessible(true);
            PtyDevice.await(() -> {
                try {
                    return listener.get(scale) == null;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    @Test
    public void opensOnTheFirstGoodFrameAndDecodesWeights() throws Exception {
        open();
        // Opening writes "PI6 1\n" to the function file, and a chmod 777 of the data file is
        // recorded in su.log under BOARD_STUB_DIR.
        assertEquals("PI6 1\n", read(func));
        String rootLog = read(new File(System.getenv("BOARD_STUB_DIR"), "su.log"));
        assertTrue(rootLog.contains("chmod 777 " + data.getPath()));

        // Changing 02 03 to 00 83 gives state 0 and -1.0; 08 gives state 2; 04 and 10 come back as
        // ERR_002 and ERR_003 instead of a weight.
        device.write("00060200830003E876");
        assertEquals("weight 0 0 -1.0", events.poll(5, TimeUnit.SECONDS));
        device.write("00060208030003E8FE");
        assertEquals("weight 0 2 1.0", events.poll(5, TimeUnit.SECONDS));
        device.write("00060204030003E8FA");
        assertEquals("fail " + SensorScale.ERR_002, events.poll(5, TimeUnit.SECONDS));
        device.write("00060210030003E806");
        assertEquals("fail " + SensorScale.ERR_003, events.poll(5, TimeUnit.SECONDS));
        // Check byte F9 instead of F8, so the frame is ignored.
        device.write("00060202030003E8F9");
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));

        Locale locale = Locale.getDefault();
        // Under a German default locale, 05DC = 1500 still decodes as 1.5, so decoding does not
        // depend on the locale's decimal separator; the locale is restored so that other tests
        // keep theirs.
        Locale.setDefault(Locale.GERMANY);
        try {
            device.write("00060202030005DCEE");
            assertEquals("weight 0 1 1.5", events.poll(5, TimeUnit.SECONDS));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void silentScaleFailsToOpenAndCallsNeedAnOpenScale() throws Exception {
        // Before any open, zero, readWeight and closeScale each report ERR_001 at once, with no
        // looper time passing.
        scale.zero(ok);
        scale.readWeight();
        scale.closeScale();
        assertEquals("fail " + SensorScale.ERR_001, events.poll());
        assertEquals("fail " + SensorScale.ERR_001, events.poll());
        assertEquals("fail " + SensorScale.ERR_001, events.poll());

        scale.openScale(device.port, SensorScale.BAUD_485, connected -> events.add("open " + connected));
        // With no reply, open answers false after DEFAULT_WAIT_TIME of looper time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(SensorScale.DEFAULT_WAIT_TIME));
        assertEquals("open false", events.poll());
    }

    @Test
    public void commandsSendTheirBytesAndAcksCallSuccess() throws Exception {
        open();
        sends(() -> scale.zero(ok), "006306036C", "006406056F", "ok");
        sends(() -> scale.tare(ok), "006306016A", "006406056F", "ok");
        // rangeCalibration sends the same frame as rangeCalibrationValue(20), carrying 4E20 =
        // 20000.
        sends(() -> scale.rangeCalibration(ok), "006325004E20F6", "006425058E", "ok");
        sends(() -> scale.rangeCalibrationValue(20, ok), "006325004E20F6", "006425058E", "ok");
        // the parameter reply sets the division to 1, which the calibration load divides by
        sends(() -> scale.readParam(ok), "000523052D", "000623C1EA", "ok");
        // With the division now 1, a load of 300 goes out as 012C = 300.
        sends(() -> scale.rangeCalibrationValue(300, ok), "00632500012CB5", "006425058E", "ok");
        sends(() -> scale.fastFilter(ok, 5), "006324050995", "006424058D", "ok");
        sends(() -> scale.setIdentify(30, ok), "00632E1EAF", "00642E0597", "ok");
        // The reply byte 1E is reported as identify 30, matching the 1E that setIdentify(30) sent.
        sends(() -> scale.readIdentify(), "00052E0538", "00062E1E52", "identify 30");
        sends(() -> scale.setParam(ok, 12, 1, 300), "006323C10900012C7D", null, null);

        // The Two variants take an address: 12 replaces the leading 00, and the check byte rises
        // by 12, e.g. 12+63+06+03 = 7E.
        sends(() -> scale.zeroTwo(ok, 12), "126306037E", "1264060581", "ok");
        sends(() -> scale.tareTwo(ok, 12), "126306017C", "1264060581", "ok");
        sends(() -> scale.readParamTwo(ok, 12), "120523053F", "120623C1FC", "ok");
        sends(() -> scale.rangeCalibrationValueTwo(300, ok, 12), "12632500012CC7", "12642505A0", "ok");
        sends(() -> scale.fastFilterTwo(ok, 12, 5), "1263240509A7", "126424059F", "ok");
        sends(() -> scale.setIdentifyTwo(30, ok, 12), "12632E1EC1", "12642E05A9", "ok");
        sends(() -> scale.readIdentifyTwo(12), "12052E054A", "12062E1E64", "identify 30");
        sends(() -> scale.setParam(ok, 12, 12, 1, 300), "126323C10900012C8F", null, null);

        // Identify values 100 and -1 are refused with ERR_004 at once, and nothing reaches the
        // port.
        scale.setIdentify(100, ok);
        scale.setIdentifyTwo(-1, ok, 12);
        assertEquals("fail " + SensorScale.ERR_004, events.poll());
        assertEquals("fail " + SensorScale.ERR_004, events.poll());
        device.expectSilence(100);
    }

    @Test
    public void continuousReadPollsUntilStopped() throws Exception {
        open();
        scale.startContinuousRead();
        // Two probes in a row with no replies show that polling repeats on its own.
        device.expect("000502050C000502050C");
        scale.stopContinuousRead();
        // A poll may still be written just after stop, so the test waits and drains before
        // requiring 400 ms of silence.
        Thread.sleep(250);
        device.drain();
        device.expectSilence(400);
    }

    @Test
    public void configAnswersOnThe6410Reply() throws Exception {
        // config answers true on the reply 00641074 (00+64+10 = 74), and a normal open then works
        // on the same port.
        scale.config(device.port, SensorScale.BAUD_485, 1000, connected -> events.add("config " + connected));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        device.expect("0063100F82");
        device.write("00641074");
        assertEquals("config true", events.poll(5, TimeUnit.SECONDS));
        open();
    }

    @Test
    public void directionPinIsDrivenAroundEachSendUnlessTurnedOff() throws Exception {
        open();
        // "idle" marks the data file so the test can see whether a send rewrote it; after
        // readWeight or getSensorParam it ends as "PI6 0".
        Files.write(data.toPath(), "idle".getBytes());
        scale.readWeight();
        device.expect("000502050C");
        PtyDevice.await(() -> read(data).equals("PI6 0"));
        Files.write(data.toPath(), "idle".getBytes());
        scale.getSensorParam();
        device.expect("000523052D");
        PtyDevice.await(() -> read(data).equals("PI6 0"));

        Files.write(data.toPath(), "idle".getBytes());
        // With no485Pin on, a send leaves the file as "idle"; the 50 ms sleep gives any write time
        // to land.
        SensorScale.no485Pin = true;
        scale.readWeight();
        device.expect("000502050C");
        Thread.sleep(50);
        assertEquals("idle", read(data));
    }

    /**
     * Turns I/O failures into AssertionError so that read can be used inside the lambdas passed to
     * await.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
