/*
 * Static entry point for device-level controls. Most calls run shell commands through RootCmd:
 * pinctrl writes for the buzzer, getprop and setprop, screencap, key events, sync and reboot. APK
 * installs and hotspot changes are sent as broadcasts, and nothing here waits for a result. init
 * creates one background HandlerThread. If is3568MediaMount is already true at that point, init
 * also starts a runnable that polls removable volumes and reports changes through
 * MediaMountReceiver to the shared mediaMountListener. set3568MediaMount must therefore come
 * before init, and it also makes the receiver ignore system media broadcasts.
 */
package com.t507;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.Utils;
import com.t507.model.InstallApk;
import com.t507.utils.EthernetSettings;
import com.t507.utils.RemovableVolumes;
import com.t507.utils.RootCmd;
import com.t507.utils.ScreenRotation;
import com.zennetra.wbintelligenthardwaresdk.api.SensorScale;

public class System {
    private final static String TAG = System.class.getSimpleName();
    public static String FUNC_PATH = "/sys/kernel/debug/sunxi_pinctrl/function";
    public static String DATA_PATH = "/sys/kernel/debug/sunxi_pinctrl/data";

    public static final String ACTION_INSTALL_APK = "com.zenleto.apkinstall.ACTION_INSTALL_APK";
    public static final String INSTALL_APK_PATH = "INSTALL_APK_PATH";
    public static final String INSTALL_APK_PACKAGE_NAME = "INSTALL_APK_PACKAGE_NAME";
    public static final String INSTALL_APK_CLASS_NAME = "INSTALL_APK_CLASS_NAME";

    public static void init() {
        // 控制蜂鸣器引脚
        if (Build.MODEL.equals("")) {
            // Writes PA12's function selection through the pinctrl debugfs file, so that
            // setBeepEnable can then drive the pin's level through DATA_PATH.
            RootCmd.execRootCmd("echo PA12 1 > " + FUNC_PATH);
        }

        init3568();
    }

    /**
     * Returns null if Build.getSerial throws, for example a SecurityException when the app lacks
     * permission to read the serial.
     */
    public static String getDeviceSN() {
        String sn = null;
        try {
            sn = Build.getSerial();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sn;
    }

    public static void installApk(String apkPath, String packName, String className) {
        Log.i(TAG, "installApk " + apkPath + ", " + packName + ", " + className);
        // Null, empty or whitespace-only paths send nothing. packName and className are not
        // checked.
        if (StringUtils.isTrimEmpty(apkPath)) {
            Log.i(TAG, "installApk apkPath empty");
            return;
        }

        Intent intent = new Intent(ACTION_INSTALL_APK);

        InstallApk installApk = new InstallApk();
        installApk.apkPath = apkPath;
        installApk.packName = packName;
        installApk.className = className;
        // All three values travel as one JSON string under the INSTALL_APK_PATH key, so the
        // receiving side must parse it back into an InstallApk.
        intent.putExtra(INSTALL_APK_PATH, GsonUtils.toJson(installApk));

        Utils.getApp().sendBroadcast(intent);
    }

    /**
     * Index 0 passes every setting to EthernetSettings.setIp. Index 1 uses only ip and the prefix
     * length, and ignores isDhcp, gateway and the DNS values. Any other index does nothing.
     */
    public static void setEthIp(Context context, int ethIndex, boolean isDhcp, String ip, int netMaskPrefixLen, String gateway, String dns1, String dns2) {
        if (ethIndex == 0) {
            EthernetSettings.setIp(context, "", isDhcp, ip, netMaskPrefixLen, gateway, dns1, dns2);
        } else if (ethIndex == 1) {
            EthernetSettings.setEth1Ip(ip, netMaskPrefixLen);
        }
    }

    public static void screenCap(String path) {
        RootCmd.execRootCmd("screencap -p " + shellQuote(path));
    }

    /**
     * Wraps the value in single quotes and replaces each embedded quote with '\'' (close, escaped
     * quote, reopen), so spaces and shell metacharacters stay literal. For example, a'b becomes
     * 'a'\''b'. A null value becomes 'null' through String.valueOf.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    public static void rotationScreen(int angle) {
        ScreenRotation.setRotation(angle);
    }

    public static int getRotationScreen() {
        // Maps the property text to the ROATION_SCREEN_* indices. For example, "180" gives 2. Any
        // other output, including empty output, falls back to ROATION_SCREEN_0.
        int result = ROATION_SCREEN_0;
        String roationCmd = "getprop persist.sys.zennetra_screen_roation";
        String roation = RootCmd.execRootCmd(roationCmd);
        if ("90".equals(roation)) {
            result = ROATION_SCREEN_90;
        } else if ("180".equals(roation)) {
            result = ROATION_SCREEN_180;
        } else if ("270".equals(roation)) {
            result = ROATION_SCREEN_270;
        }
        return result;
    }

    /**
     * 判断wifi打开是否失败
     *
     * @return true-打开失败，false-成功
     */
    public static boolean isWifiOpenFail() {
        String logcat = RootCmd.execRootCmd("dmesg");
        String log = "rtw_read_efuse_from_file /system/etc/wifi/wifi_efuse_8189fs.map is not readable";
        // Returns true only if this exact efuse read error line appears in the kernel log. Any
        // other Wi-Fi failure gives false.
        return logcat.contains(log);
    }

    public static void setBeepEnable(boolean enable) {
        int value = enable ? 1 : 0;
        RootCmd.execRootCmd(String.format("echo PA12 %d > %s", value, DATA_PATH));
    }

    /**
     * Has one callback for a new mount path and one for removal of the previously reported path.
     */
    public interface MediaMountListener {
        void onMounted(String path);

        void onRemove(String path);
    }

    // 事件监听
    public static MediaMountListener mediaMountListener;

    public static void setMediaMountListener(Context context, MediaMountListener l) {
        // Only one listener is held, and each call replaces the previous one.
        mediaMountListener = l;
    }

    /**
     * 同步所有缓存设置
     */
    public static void sync() {
        RootCmd.execRootCmd("sync");
    }

    public static void reboot() {
        RootCmd.execRootCmd("reboot");
    }

    /**
     * 系统锁屏
     *
     * @param keyEnable true-唤醒、false-关闭
     */
    public static void screenOn(boolean keyEnable) {
        PowerManager pm = (PowerManager) Utils.getApp().getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isInteractive();
        // Power key 26 toggles the screen, so it is injected only when the requested state differs
        // from isInteractive. For example, keyEnable true with the screen off sends one press,
        // while keyEnable true with the screen on sends none.
        if (keyEnable == isScreenOn) return;

        RootCmd.execRootCmd("input keyevent 26");
    }

    public static void startTethering(boolean enable) {
        Intent intent = new Intent("com.t507.System.ACTION_WIFI_AP_OPEN");
        intent.putExtra("enable", enable);
        Utils.getApp().sendBroadcast(intent);
    }

    public static void setTetheringSetting(String name, String password) {
        Intent intent = new Intent("com.t507.System.ACTION_WIFI_AP_SETTING");
        intent.putExtra("ssid", name);
        intent.putExtra("password", password);
        Utils.getApp().sendBroadcast(intent);
    }

    public static void setLogOpen(boolean isOpen) {
        // Flips a static flag in SensorScale that affects all its instances.
        SensorScale.isLog = isOpen;
    }

    /**
     * These are indices 0 to 3 returned by getRotationScreen, not degrees.
     */
    public static final int ROATION_SCREEN_0 = 0;
    public static final int ROATION_SCREEN_90 = 1;
    public static final int ROATION_SCREEN_180 = 2;
    public static final int ROATION_SCREEN_270 = 3;

    public static final String PCB_941 = "";
    public static final String PCB_929 = "";
    public static final String PCB_908 = "";

    public static final String TTY_TTL1 = "";
    public static final String TTY_TTL2 = "";
    public static final String TTY_485 = "";
    public static final String TTY_232 = "";

    public static final String TTY_3568_TTL1 = "";
    public static final String TTY_3568_TTL2 = "";
    public static final String TTY_3568_485 = "";
    public static final String TTY_3568_232 = "";

    /**
     * Read by init3568 only once, when the thread is first created. Also read by
     * MediaMountReceiver on every broadcast.
     */
    public static boolean is3568MediaMount = false;

    public static void set3568MediaMount(boolean is3568) {
        is3568MediaMount = is3568;
    }

    public static void setOtgOpen(boolean isOpen) {
        if (isOpen) {
            RootCmd.execRootCmd("cat /sys/devices/platform/soc/usbc0/usb_device");
        } else {
            RootCmd.execRootCmd("cat /sys/devices/platform/soc/usbc0/usb_host");
        }
    }

    public static boolean isOtgOpen() {
        String value = RootCmd.execRootCmd("");
        return value.equals("usb_device");
    }

    //    persist.zennetra.has_navigation_bar
    public static boolean getHasNavigationBar() {
        boolean hasNav = false;
        String cmd = "getprop persist.zennetra.has_navigation_bar";
        String result = RootCmd.execRootCmd(cmd);
        if (result.equals("1")) {
            hasNav = true;
        }
        return hasNav;
    }

    public static void setHasNavigationBar(boolean isChecked) {
        if (isChecked) {
            RootCmd.execRootCmd("setprop persist.zennetra.has_navigation_bar 1");
        } else {
            RootCmd.execRootCmd("setprop persist.zennetra.has_navigation_bar 0");
        }
    }

    /********************************** 3568 ********************************************/
    public static HandlerThread mHandlerThread;

    public static Handler mBackgroundHandler;

    private static void init3568() {
        // This guard makes repeated init calls harmless. A later call neither starts another
        // thread nor begins polling, even if is3568MediaMount has been turned on since the first
        // call.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("mHandlerThread");
            mHandlerThread.start();
            mBackgroundHandler = new Handler(mHandlerThread.getLooper());

            if (is3568MediaMount) {
                // removeCallbacks before postDelayed keeps at most one pending copy of the poller.
                // The first check runs after 2 s.
                mBackgroundHandler.removeCallbacks(mCheckUDiskRunnable);
                mBackgroundHandler.postDelayed(mCheckUDiskRunnable, 2000);
            }
        }
    }

    /**
     * These are touched only on the handler thread. The stored path is needed at removal because
     * the lookup then returns empty.
     */
    private static boolean mUDiskMount = false;
    private static String mUDiskMountPath;
    // 每秒轮询U盘挂载状态
    private static Runnable mCheckUDiskRunnable = new Runnable() {
        @Override
        public void run() {
            String udiskPath = RemovableVolumes.getMountedPath(Utils.getApp());

            if (!TextUtils.isEmpty(udiskPath)) {
                // Notification fires only on a transition. Unmounted to found calls onMounted
                // once. Later polls that still find a path only refresh mUDiskMountPath, even if
                // the path changed.
                if (!mUDiskMount) {
                    MediaMountReceiver.onMounted(udiskPath);
                }
                mUDiskMount = true;

                mUDiskMountPath = udiskPath;
            } else {
                if (mUDiskMount) {
                    MediaMountReceiver.onRemove(mUDiskMountPath);
                }
                mUDiskMount = false;
            }

            // Reposts itself on every run, so polling continues every second and nothing shown
            // removes it.
            mBackgroundHandler.postDelayed(this, 1000);
        }
    };
}
