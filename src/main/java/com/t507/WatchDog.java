/*
 * Declares watchdog controls implemented in the native watchdog library, which the static block
 * loads when the class is first initialized.
 */
package com.t507;

public class WatchDog {
    public static native int openWatchDog();

    public static native void keepAliveWatchDog(int serialNumber);

    public static native int setWatchDogTimeout(int serialNumber, int secondsTimeOut);

    public static native int getWatchDogTimeout(int serialNumber);

    public static native int getWatchDogTimeLeft(int serialNumber);

    public static native void closeWatchDog(int serialNumber);

    static {
        // Fully qualified because com.t507.System shadows java.lang.System in this package.
        java.lang.System.loadLibrary("watchdog");
    }
}
