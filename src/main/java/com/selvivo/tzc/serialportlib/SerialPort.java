package com.selvivo.tzc.serialportlib;

import java.io.File;

/**
 * A norlavio.SerialPort opened by its constructor. When the device is not readable and writable,
 * the permission command (a root shell) is asked to chmod it first. A failed native open ends as a
 * SecurityException, the same as a refused device.
 */
public class SerialPort extends norlavio.SerialPort {

    public SerialPort(File device, int baudrate, int flags, String command) {
        super(grantAccess(device, command), baudrate, flags);
        try {
            openPort();
        } catch (Exception e) {
            throw new SecurityException(e);
        }
    }

    private static File grantAccess(File device, String command) {
        if (!device.canRead() || !device.canWrite()) {
            Process su = null;
            try {
                su = Runtime.getRuntime().exec(command);
                su.getOutputStream().write(("chmod 666 " + device.getAbsolutePath() + "\nexit\n").getBytes());
                su.getOutputStream().flush();
                su.waitFor();
            } catch (Exception e) {
                // norlavio.SerialPort checks access again and refuses the device.
                e.printStackTrace();
            } finally {
                if (su != null) su.destroy();
            }
        }
        return device;
    }
}
