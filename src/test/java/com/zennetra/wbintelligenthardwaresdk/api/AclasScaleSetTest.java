/*
 * Tests AclasScaleSet against a pseudo-terminal device. The listener turns each callback into one
 * line in a queue, and next() waits for the next line. Each test first scripts the device's
 * replies with answer(), then builds the scale on device.port with type 0 or 1, and then writes
 * frames or checks the bytes sent. tearDown stops and closes the scale before the device, so each
 * test has to set scale before it ends.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.PtyDevice;

@RunWith(RobolectricTestRunner.class)
public class AclasScaleSetTest {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * The labels in each line belong to this test and follow the St_Data fields in the order
     * written here, so the expected strings below must keep that order.
     */
    private final AclasScaleSet.AclasScaleListener listener = new AclasScaleSet.AclasScaleListener() {
        @Override
        public void OnScaleError(int status) {
            events.add("error " + status);
        }

        @Override
        public void OnDataReceive(AclasScaleSet.St_Data d) {
            events.add(d.m_iStatus + " " + d.m_fWeight + d.m_strUnit + " hold " + d.m_bDestroy + " zero " + d.m_bZero
                    + " tare " + d.m_bTare + " still " + d.m_bNormal + " over " + d.m_bNegative + " gross " + d.m_fPrice
                    + " tareWeight " + d.m_fTotal + " key " + d.m_stKey.m_iValue + " " + d.m_stKey.m_strKey
                    + " pieces " + d.m_iAdZero + " total " + d.m_iAdWeight + " price " + d.m_iAdTare);
        }

        @Override
        public void OnReadTare(float value, boolean flag) {
            events.add("tare " + value + " " + flag);
        }
    };
    private PtyDevice device;
    private AclasScaleSet scale;

    @Before
    public void setUp() throws Exception {
        device = new PtyDevice();
    }

    @After
    public void tearDown() throws Exception {
        scale.stopRead();
        scale.close();
        device.close();
    }

    /**
     * Returns null if nothing arrives within five seconds, so a missing event fails the assertion
     * instead of hanging the test.
     */
    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    /** The scale's reader sends the ACLAS tag and check sequence before it reads frames. */
    private void startReading() throws Exception {
        scale.open();
        scale.startRead();
        // Consuming these startup bytes here means later expect() calls compare only the bytes of
        // the commands under test.
        device.skipUntil("41434C4153030501040C0403040104");
    }

    @Test
    public void type0ReadsFramesAndRunsCommands() throws Exception {
        // The reply is scripted before the scale is built, so the query behind checkConnect is
        // answered as soon as it is sent.
        device.answer("AB00000000911B000000000057", "AB00000000911B000000000400414243440000");
        scale = new AclasScaleSet(device.port, 0, listener);
        assertTrue(scale.checkConnect());
        startReading();

        // A stable 'S' frame for +1.25 kg gives status 1, and here zero, tare and still are all
        // reported true.
        device.write("0102532B30312E3235306B676C030430");
        String first = "1 1.25kg hold false zero true tare true still true over false gross 0.0 tareWeight 0.0 key -1   "
                + "pieces 0 total 0 price 0";
        assertEquals(first, next());
        // The 'U' status with a '-' sign gives status 0, weight -0.5 and over true.
        device.write("0102552D30302E3530306B676F0304C0");
        assertTrue(next().startsWith("0 -0.5kg hold false zero false tare false still false over true"));
        // This frame differs from the first only in the byte before 03 (6D instead of 6C), and it
        // yields no callback within 500 ms.
        device.write("0102532B30312E3235306B676D030430");
        assertNull(events.poll(500, TimeUnit.MILLISECONDS));
        // a full read whose last byte could start a frame leaves the reader running
        device.write(new byte[99]);
        device.write("01");
        // The same frame as the first must still decode after the junk bytes above.
        device.write("0102532B30312E3235306B676C030430");
        assertEquals(first, next());

        // a tare reply with more data after it than the reassembly buffer holds
        device.answer("AB00000000911C000000000058", "AB00000000911C00000000045C000003E803EB" + "00".repeat(50));
        // The tare reply comes back through OnReadTare on the listener, not as a return value.
        scale.getTareValue();
        assertEquals("tare 1.0 true", next());

        // Each command writes a single byte, FE for tare and FD for zero, and it is checked right
        // after its call.
        scale.setTare();
        device.expect("FE");
        scale.setZero();
        device.expect("FD");

        // Unlike the tare read, getFullWeightAd returns its result directly to the caller.
        device.answer("441100000000EF553800000271", "553800000203E800");
        assertEquals(1000, scale.getFullWeightAd());
    }

    @Test
    public void type1ReadsTheKeyGrossAndTareBlock() throws Exception {
        device.answer("441100000000EF55F901F804B5", "55F901F8040000303900000000");
        scale = new AclasScaleSet(device.port, 1, listener);
        // The type 1 constructor sends this request itself, before open or startRead are called.
        device.expect("77F9000004000000008C");
        startReading();

        // The type 1 frame carries an extra block after 03 04. That block fills the key, gross,
        // tare weight, pieces, total and price values, and here zero and tare come back false.
        device.write("0102532B30312E3235306B676C030400121033000004E200000064150002012C00960013");
        assertEquals("1 1.25kg hold false zero false tare false still true over false gross 1.25 tareWeight 0.1 "
                + "key 21 KEY_Tare pieces 2 total 300 price 150", next());
    }

    @Test
    public void silentScaleReportsNoData() throws Exception {
        scale = new AclasScaleSet(device.port, 0, listener);
        // Nothing is scripted and open is not called, so the reader reports OnScaleError with -2
        // within five seconds.
        scale.startRead();
        assertEquals("error -2", next());
    }
}
