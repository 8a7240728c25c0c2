/*
 * Builds USB devices for Robolectric's shadow UsbManager and reads back the host's bulk OUT bytes.
 * attach registers each device with or without USB permission, so a test can grant it later
 * through the same shadow. read collects a transfer stream as hex for comparison with expected
 * output.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.robolectric.RuntimeEnvironment;

import sdk.hardware.serial.util.HexConverter;

/**
 * USB devices on Robolectric's UsbManager, each with one interface (of the given class) of bulk IN
 * and bulk OUT.
 */
public final class UsbDevices {

    public static UsbManager manager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    public static UsbDevice attach(String name, int vendorId, int productId, int interfaceClass, boolean permission) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "data", interfaceClass, 0, 0);
        // Bit 7 of an endpoint address marks the direction, so 0x81 is endpoint 1 IN and 0x02 is
        // endpoint 2 OUT. Both carry up to 64 bytes per packet.
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", "device", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        // Calling this again with the same device updates its permission, which is how a test
        // grants access after attaching.
        shadowOf(manager()).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    /** Up to count bytes the host wrote to bulk OUT, as hex: what came within five seconds. */
    public static String read(InputStream outgoing, int count) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        byte[] buffer = new byte[count];
        long end = System.currentTimeMillis() + 5000;
        while (got.size() < count && System.currentTimeMillis() < end) {
            if (outgoing.available() > 0) {
                // Reads only what is already available and still owed, so it never takes bytes
                // past count. The buffer is refilled from offset 0 each time.
                got.write(buffer, 0, outgoing.read(buffer, 0, Math.min(count - got.size(), outgoing.available())));
            } else {
                Thread.sleep(5);
            }
        }
        // Fewer than count bytes come back if the five seconds run out first.
        return HexConverter.bytesToHex(got.toByteArray());
    }
}
