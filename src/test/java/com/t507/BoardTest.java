/*
 * Robolectric tests of the board layer: System's root-shell commands, pin writes, broadcasts and
 * media-mount reporting, Light's pins and PWM, WatchDog's timer, and USBBroadcastReceiver's device
 * filter. Commands the code runs are read back from log files in the board stub directory. Pin
 * writes are read from a temp pinctrl data file, and listener calls from a queue of strings. setUp
 * clears the logs and points System at fresh temp files before each test, so every assertion sees
 * only what that test caused.
 */
package com.t507;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import com.selvivo.tzc.dewoserialport.util.USBBroadcastReceiver;
import com.zenleto.Light;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.StorageVolumeBuilder;

import testing.PtyDevice;
import testing.UsbDevices;

@RunWith(RobolectricTestRunner.class)
public class BoardTest {
    /**
     * Directory named by the BOARD_STUB_DIR environment variable; the tests read su.log and
     * tools.log from it to see which commands ran, and write dmesg into it as input.
     */
    private static final File BOARD = new File(java.lang.System.getenv("BOARD_STUB_DIR"));
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each listener call adds one string here; the tests take them in order, and an empty queue
     * means no call was made.
     */
    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private File data;

    @Before
    public void setUp() throws Exception {
        // Deleting the logs and planted files makes each test start with no recorded commands, and
        // read then returns "" for them.
        for (String name : new String[]{"su.log", "tools.log", "props", "dmesg"}) new File(BOARD, name).delete();
        data = File.createTempFile("pinctrl", "data");
        // System writes pin lines such as "PA12 1" to this file, which the tests read back whole.
        System.DATA_PATH = data.getPath();
        System.FUNC_PATH = File.createTempFile("pinctrl", "function").getPath();
        // Media-mount broadcasts reach the listener only while this poll mode is off, so each test
        // starts with it off and turns it on itself.
        System.set3568MediaMount(false);
        System.setMediaMountListener(app, new System.MediaMountListener() {
            @Override
            public void onMounted(String path) {
                // The prefix marks a call made off the main looper, so an assertion on the plain
                // text also checks the thread.
                events.add((Looper.myLooper() == getMainLooper() ? "" : "off the main thread: ") + "mounted " + path);
            }

            @Override
            public void onRemove(String path) {
                events.add((Looper.myLooper() == getMainLooper() ? "" : "off the main thread: ") + "removed " + path);
            }
        });
    }

    private static String read(File file) throws Exception {
        // A missing file reads as "", which is how the tests check that nothing was logged.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static String board(String name) throws Exception {
        return read(new File(BOARD, name));
    }

    @Test
    public void systemRunsItsCommandsInTheRootShell() throws Exception {
        System.setBeepEnable(true);
        // The second read is "PA12 0\n" alone, so each pin write replaces the file's content
        // rather than appending to it.
        assertEquals("PA12 1\n", read(data));
        System.setBeepEnable(false);
        assertEquals("PA12 0\n", read(data));
        System.sync();
        System.reboot();
        System.screenCap("/sdcard/shot.png");
        System.setEthIp(app, 0, false, "192.168.1.10", 24, "192.168.1.1", "8.8.8.8", "8.8.4.4");
        // With DHCP on, the address arguments go unused: the log shows only the flush and dhcpcd
        // lines.
        System.setEthIp(app, 0, true, "", 0, "", "", "");
        // Index 1 names eth1 in each command, and with empty gateway and DNS no route or setprop
        // lines follow.
        System.setEthIp(app, 1, false, "10.0.0.2", 8, "", "", "");
        System.setOtgOpen(true);
        assertEquals("sync \nreboot \nscreencap -p /sdcard/shot.png\n"
                + "ip addr flush dev\nip addr add 192.168.1.10/24 dev\nip link set up\n"
                + "ip route replace default via 192.168.1.1 dev\nsetprop net.dns1 8.8.8.8\nsetprop net.dns2 8.8.4.4\n"
                + "ip addr flush dev\ndhcpcd \n"
                + "ip addr flush dev eth1\nip addr add 10.0.0.2/8 dev eth1\nip link set eth1 up\n", board("tools.log"));
        // setOtgOpen adds nothing to tools.log; the trace checked here is the read of the
        // usb_device node in su.log.
        assertTrue(board("su.log").contains("cat /sys/devices/platform/soc/usbc0/usb_device\n"));

        System.rotationScreen(System.ROATION_SCREEN_270);
        assertEquals(System.ROATION_SCREEN_270, System.getRotationScreen());
        System.setHasNavigationBar(true);
        assertTrue(System.getHasNavigationBar());
        System.setHasNavigationBar(false);
        assertFalse(System.getHasNavigationBar());

        assertFalse(System.isWifiOpenFail());
        // Before this write dmesg does not exist; isWifiOpenFail turns true once the kernel log
        // holds the efuse-not-readable line.
        Files.write(new File(BOARD, "dmesg").toPath(),
                "[ 3.2] rtw_read_efuse_from_file /system/etc/wifi/wifi_efuse_8189fs.map is not readable\n".getBytes());
        assertTrue(System.isWifiOpenFail());
    }

    @Test
    public void screenOnPressesPowerOnlyWhenTheStateDiffers() throws Exception {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        // The PowerManager reports interactive, so asking for on runs no command and tools.log
        // stays missing, while asking for off sends one power key event.
        System.screenOn(true);
        assertEquals("", board("tools.log"));
        System.screenOn(false);
        assertEquals("input keyevent 26\n", board("tools.log"));
    }

    @Test
    public void systemBroadcastsAndSerial() {
        System.installApk("/sdcard/a.apk", "com.a", "com.a.Main");
        // A blank apk path sends no broadcast: only three intents follow, for the install,
        // tethering and tethering setting.
        System.installApk(" ", "com.a", "com.a.Main");
        System.startTethering(true);
        System.setTetheringSetting("board", "secret");
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(3, sent.size());
        assertEquals(System.ACTION_INSTALL_APK, sent.get(0).getAction());
        assertEquals("{\"apkPath\":\"/sdcard/a.apk\",\"packName\":\"com.a\",\"className\":\"com.a.Main\"}",
                sent.get(0).getStringExtra(System.INSTALL_APK_PATH));
        assertTrue(sent.get(1).getBooleanExtra("enable", false));
        assertEquals("board secret", sent.get(2).getStringExtra("ssid") + " " + sent.get(2).getStringExtra("password"));

        ShadowBuild.setSerial("SN0001");
        // getDeviceSN returns the serial that ShadowBuild sets here.
        assertEquals("SN0001", System.getDeviceSN());
    }

    /** Robolectric drops the data scheme of manifest receivers, so the broadcasts name the receiver. */
    private Intent media(String action) {
        return new Intent(action, Uri.parse("file:///mnt/usb")).setClass(app, MediaMountReceiver.class);
    }

    @Test
    public void mediaMountBroadcastsReachTheListenerUnlessThePollIsOn() throws Exception {
        app.sendBroadcast(media(Intent.ACTION_MEDIA_MOUNTED));
        assertEquals("mounted /mnt/usb", PtyDevice.pollMain(events));
        app.sendBroadcast(media(Intent.ACTION_MEDIA_UNMOUNTED));
        assertEquals("removed /mnt/usb", PtyDevice.pollMain(events));

        // With the poll on, the receiver ignores the broadcast: after the main looper runs
        // everything queued, no event was added.
        System.set3568MediaMount(true);
        app.sendBroadcast(media(Intent.ACTION_MEDIA_MOUNTED));
        shadowOf(getMainLooper()).idle();
        assertNull(events.poll());
    }

    @Test
    public void the3568PollReportsAMountedThenRemovedVolume() throws Exception {
        // Clearing the handler thread lets init create a new one, which the test then drives
        // through its looper.
        System.mHandlerThread = null;
        System.set3568MediaMount(true);
        System.init();
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("usb", new File("/mnt/media_rw/usb"), "U disk",
                UserHandle.SYSTEM, Environment.MEDIA_MOUNTED).setIsRemovable(true).build());
        // Advancing the poll thread's looper by two seconds runs its scheduled checks, which find
        // the new removable mounted volume.
        shadowOf(System.mHandlerThread.getLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("mounted /mnt/media_rw/usb", PtyDevice.pollMain(events));
        shadowOf(storage).resetStorageVolumeList();
        // With the volume list emptied, one more second of polling reports that volume as removed.
        shadowOf(System.mHandlerThread.getLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("removed /mnt/media_rw/usb", PtyDevice.pollMain(events));
        // Quitting and clearing the thread keeps its scheduled polls out of later tests.
        System.mHandlerThread.quit();
        System.mHandlerThread = null;
    }

    @Test
    public void lightDrivesItsPinsAndPwm() throws Exception {
        Light.init();
        assertTrue(Light.setOnOff(0, true));
        // Channel 0 drives pin PI11 and channel 1 drives PI12, each written as one line that
        // replaces the data file.
        assertEquals("PI11 1\n", read(data));
        Light.setOnOff(1, false);
        assertEquals("PI12 0\n", read(data));
        // Duty 30 on a 10000000 period writes 10000000 * (100 - 30) / 100 = 7000000 to pwm1, then
        // enables it.
        Light.setDutyCycle(0, 30);
        assertTrue(board("su.log").endsWith("echo 7000000 > /sys/class/pwm/pwmchip0/pwm1/duty_cycle\n"
                + "echo 1 > /sys/class/pwm/pwmchip0/pwm1/enable\n"));
        // init set the period of pwm1 and pwm2 before any other su command, so those lines open
        // su.log.
        assertTrue(board("su.log").startsWith("echo 10000000 > /sys/class/pwm/pwmchip0/pwm1/period\n"
                + "echo 10000000 > /sys/class/pwm/pwmchip0/pwm2/period\n"));
    }

    @Test
    public void watchDogKeepsItsTimer() {
        int serial = WatchDog.openWatchDog();
        // The first open returns a positive handle; a second open while that one is held returns
        // -1.
        assertTrue(serial > 0);
        assertEquals(-1, WatchDog.openWatchDog());
        assertEquals(30, WatchDog.setWatchDogTimeout(serial, 30));
        assertEquals(30, WatchDog.getWatchDogTimeout(serial));
        WatchDog.keepAliveWatchDog(serial);
        // After keepAlive the time left is at least 29 of the 30 seconds, which allows for one
        // second passing.
        assertTrue(WatchDog.getWatchDogTimeLeft(serial) >= 29);
        // -1 answers an unknown handle as well as a closed one.
        assertEquals(-1, WatchDog.getWatchDogTimeout(serial + 1));
        WatchDog.closeWatchDog(serial);
        assertEquals(-1, WatchDog.getWatchDogTimeLeft(serial));
    }

    @Test
    public void usbReceiverReportsTheTargetDeviceOnly() {
        USBBroadcastReceiver receiver = new USBBroadcastReceiver(app);
        // Each reported device adds its vendor id in decimal: 0x204 is 516.
        receiver.setiReceiver((device, state) -> events.add(device.getVendorId() + " " + state));
        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE,
                UsbDevices.attach("/dev/bus/usb/003/002", 0x204, 0xB8A, UsbConstants.USB_CLASS_VENDOR_SPEC, true));
        app.sendBroadcast(attached);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE,
                UsbDevices.attach("/dev/bus/usb/003/003", 0x1A86, 0x7523, UsbConstants.USB_CLASS_VENDOR_SPEC, true)));
        // Only the first device is reported, attached and then detached; the second, with vendor
        // 0x1A86, adds nothing.
        app.sendBroadcast(new Intent(attached).setAction(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(getMainLooper()).idle();
        assertEquals("516 " + receiver.ATTACHED, events.poll());
        assertEquals("516 " + receiver.DETACHED, events.poll());
        assertNull(events.poll());
        // After close, the same attach broadcast reaches no listener.
        receiver.close();
        app.sendBroadcast(attached);
        shadowOf(getMainLooper()).idle();
        assertNull(events.poll());
    }
}
