/*
 * Lists serial device paths through one shared static SerialPortFinder, passing true to
 * getAllDevicesPath.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import com.selvivo.tzc.dewoserialport.util.SerialPortFinder;

public class DeviceDetect {

    private static final SerialPortFinder mSerialPortFinder = new SerialPortFinder();


    public static String[] getDevices() {
        return mSerialPortFinder.getAllDevicesPath(true);
    }
}
