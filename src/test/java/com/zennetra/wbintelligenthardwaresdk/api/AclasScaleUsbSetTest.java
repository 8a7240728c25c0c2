/*
 * Tests AclasScaleUsbSet through shadowed USB classes. The listener queues each onReturnInfo and
 * onRevWeight call as one line. write() feeds bytes into the latest connection's incoming data,
 * and the outgoing stream is read back to check what the scale sent. The main test walks through
 * the full lifecycle in order: scan, open, ID query, tag handshake, weight frames, zero and tare,
 * detach and close. The other two tests cover a split ID reply and a device without permission.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import com.zennetra.wbintelligenthardwaresdk.api.AclasScaleUsbSet.RTNCODE;

import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sdk.hardware.serial.util.HexConverter;
import testing.UsbBulkIn;
import testing.UsbDevices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbBulkIn.Connection.class, UsbBulkIn.Request.class})
public class AclasScaleUsbSetTest {
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final AclasScaleUsbSet.OnScaleListener listener = new AclasScaleUsbSet.OnScaleListener() {
        @Override
        public void onReturnInfo(RTNCODE rtncode, String strInfo) {
            events.add(rtncode + " " + strInfo);
        }

        @Override
        public void onRevWeight(RTNCODE rtncode, float weight, boolean stable, String status) {
            events.add(rtncode + " " + weight + " " + stable + " " + status);
        }
    };

    @Before
    public void setUp() {
        // Makes the package manager report USB host support to the code under test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    private static void write(String hex) {
        // latest() is the connection most recently opened, so this helper only works after open.
        UsbBulkIn.Connection.latest().writeIncomingData(HexConverter.hexToBytes(hex));
    }

    @Test
    public void opensHandshakesAndWeighs() throws Exception {
        // The last argument grants permission; the permission test passes false for a different
        // product id.
        UsbDevice device = UsbDevices.attach("/dev/bus/usb/001/002", 0x1A86, 0x7523, UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        AclasScaleUsbSet scale = new AclasScaleUsbSet(RuntimeEnvironment.getApplication());
        scale.setUsbListener(listener);
        scale.scan();
        // scan reports how many matching devices it found, here the single one attached.
        assertEquals("RTNCODE_DEVICENUM 1", next());
        scale.setZero();
        // Before open, setZero reports failure with an empty info string.
        assertEquals("RTNCODE_SET_ZERO_FAIL ", next());

        scale.open();
        assertEquals("RTNCODE_OPENSUCCESS Open Successfully!", next());
        InputStream outgoing = UsbBulkIn.Connection.latest().getOutgoingDataStream();
        // The first 13 bytes sent are the ID query; the scripted reply yields GETID with "0,ABCD".
        assertEquals("AB00000000911B000000000057", UsbDevices.read(outgoing, 13));
        write("AB00000000911B000000000400414243440000");
        assertEquals("RTNCODE_GETID 0,ABCD", next());
        // The handshake is echoed piece by piece, tag first and then the sequence, and only after
        // both echoes does init succeed.
        assertEquals("41434C4153", UsbDevices.read(outgoing, 5));
        write("41434C4153");
        assertEquals("030501040C0403040104", UsbDevices.read(outgoing, 10));
        write("030501040C0403040104");
        assertEquals("RTNCODE_INITSCALESUCCESS Init Scaler successfully!", next());

        // Each event carries the weight, the stable flag and the frame's text from the status
        // letter through the unit, so 'S' gives true and 'U' gives false.
        write("0102532B3030312E3235306B675C030400");
        assertEquals("RTNCODE_GETDATESUCCESS 1.25 true S+001.250kg", next());
        write("0102552D3030302E3530306B675F030400");
        assertEquals("RTNCODE_GETDATESUCCESS -0.5 false U-000.500kg", next());
        write("0102462B3030302E3030306B674F030400");
        // An 'F' status reports an error and keeps the previous weight of -0.5.
        assertTrue(next().startsWith("RTNCODE_GETDATEERROR -0.5 false Weight Error"));
        // a check byte of 'U', and a frame that does not start the read
        write("0102532B3030312E3235396B6755030400");
        // The check byte 0x55 is the same character as the unstable status, yet the frame is still
        // reported as stable at 1.259.
        assertEquals("RTNCODE_GETDATESUCCESS 1.259 true S+001.259kg", next());
        // A leading 00 before 01 02 is skipped, and the frame decodes as usual.
        write("000102532B3030312E3235306B675C030400");
        assertEquals("RTNCODE_GETDATESUCCESS 1.25 true S+001.250kg", next());

        scale.setZero();
        assertEquals("RTNCODE_SET_ZERO_SUCCESS ", next());
        assertEquals("FD", UsbDevices.read(outgoing, 1));
        scale.setTare();
        assertEquals("RTNCODE_SET_TARE_SUCCESS ", next());
        assertEquals("FE", UsbDevices.read(outgoing, 1));

        // The detach broadcast is only delivered once the main looper runs, so it is idled before
        // the event is read.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("android.hardware.usb.action.USB_DEVICE_DETACHED").putExtra("device", device));
        shadowOf(getMainLooper()).idle();
        assertEquals("RTNCODE_USBUNMOUNT 0", next());
        scale.setTare();
        // After detach, setTare still reports success; only after close does it report failure.
        assertEquals("RTNCODE_SET_TARE_SUCCESS ", next());

        scale.close();
        scale.setTare();
        assertEquals("RTNCODE_SET_TARE_FAIL ", next());
        scale.removeListener(listener);
        // With the listener removed, scan produces no event within 200 ms.
        scale.scan();
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void shortIdReplyIsNotReadWithOlderBytes() throws Exception {
        UsbDevices.attach("/dev/bus/usb/001/004", 0x1A86, 0x7523, UsbConstants.USB_CLASS_VENDOR_SPEC, true);
        AclasScaleUsbSet scale = new AclasScaleUsbSet(RuntimeEnvironment.getApplication());
        scale.setUsbListener(listener);
        scale.open();
        assertEquals("RTNCODE_OPENSUCCESS Open Successfully!", next());
        assertEquals("AB00000000911B000000000057", UsbDevices.read(UsbBulkIn.Connection.latest().getOutgoingDataStream(), 13));
        // Junk bytes arrive first, then after a pause only the first 12 bytes of an ID reply. The
        // reply must not be completed with the older bytes, so no GETID event appears.
        write("111111111111111111111111115A5A5A5A0000");
        Thread.sleep(100);
        write("AB00000000911B0000000004");
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
        scale.close();
    }

    @Test
    public void deviceWithoutPermissionIsAskedForIt() throws Exception {
        UsbDevices.attach("/dev/bus/usb/001/003", 0x1A86, 0x5523, UsbConstants.USB_CLASS_VENDOR_SPEC, false);
        AclasScaleUsbSet scale = new AclasScaleUsbSet(RuntimeEnvironment.getApplication());
        scale.setUsbListener(listener);
        scale.open();
        Intent request = new Intent("cn.wch.wchusbdriver.USB_PERMISSION");
        // FLAG_NO_CREATE returns null unless a matching PendingIntent exists, so a non-null result
        // shows that open asked for permission with this action.
        assertNotNull(PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, request, PendingIntent.FLAG_NO_CREATE));
        // Without permission, open reports nothing within 200 ms.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
        scale.close();
    }
}
