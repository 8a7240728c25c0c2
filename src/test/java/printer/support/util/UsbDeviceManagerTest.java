/*
 * Drives UsbDeviceManager through one printer-class device's life on Robolectric: attach,
 * permission grant, bulk IN read, bulk OUT write and detach. Each Message the manager sends to the
 * main-looper Handler becomes a "what data" string in a queue. PtyDevice.pollMain runs the looper
 * until the next string arrives. The UsbBulkIn shadows play the device side, feeding incoming
 * packets and recording each OUT transfer's length.
 */
package printer.support.util;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import testing.PtyDevice;
import testing.UsbBulkIn;
import testing.UsbDevices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbBulkIn.Connection.class, UsbBulkIn.Request.class})
public class UsbDeviceManagerTest {

    @Test
    public void opensOnTheGrantReadsWritesAndClosesOnDetach() throws Exception {
        LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
        // The Handler runs on the main looper, so strings reach the queue only while a step idles
        // that looper.
        UsbDeviceManager manager = new UsbDeviceManager(new Handler(getMainLooper(), message ->
                messages.add(message.what + " " + message.getData().getString(Ch34xHelper.reDataLabel))), RuntimeEnvironment.getApplication());
        UsbDevice device = UsbDevices.attach("/dev/bus/usb/002/003", 0x483, 0x5740, UsbConstants.USB_CLASS_PRINTER, false);

        manager.attachDevice(device);
        shadowOf(getMainLooper()).idle();
        // Attaching without permission posts no message and only asks for the grant, which the
        // PendingIntent found next confirms.
        assertNull(messages.poll());
        Intent permission = new Intent("com.android.USB_PERMISSION").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(PendingIntent.getBroadcast(RuntimeEnvironment.getApplication(), 0, permission, PendingIntent.FLAG_NO_CREATE));
        // Marks the device as permitted in the shadow manager before the grant broadcast reaches
        // the manager.
        shadowOf(UsbDevices.manager()).addOrUpdateUsbDevice(device, true);
        RuntimeEnvironment.getApplication().sendBroadcast(permission.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // The ids appear in decimal: 0x483 is 1155 and 0x5740 is 22336.
        assertEquals("100026 VID:1155PID:22336", PtyDevice.pollMain(messages));
        assertEquals("100021 null", PtyDevice.pollMain(messages));

        UsbBulkIn.Connection connection = UsbBulkIn.Connection.latest();
        connection.writeIncomingData(new byte[]{0x01, (byte) 0xAB});
        assertEquals("100025 01ab", PtyDevice.pollMain(messages));

        byte[] data = new byte[3000];
        Arrays.fill(data, (byte) 7);
        manager.writeAsync(data);
        assertEquals("07".repeat(3000), UsbDevices.read(connection.getOutgoingDataStream(), 3000));
        // The 3000 bytes leave in two bulk OUT transfers: 2048, then the remaining 3000 - 2048 =
        // 952.
        assertEquals(Arrays.asList(2048, 952), connection.outLengths);

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertEquals("100022 null", PtyDevice.pollMain(messages));
        manager.writeAsync(new byte[]{1});
        // After the detach message, a write adds no OUT transfer.
        assertEquals(Arrays.asList(2048, 952), connection.outLengths);
    }
}
