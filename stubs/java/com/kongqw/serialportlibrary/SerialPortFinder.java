/*
 * Stand-in for the outside serial port library com.kongqw.serialportlibrary, which no registry
 * serves: the members the SDK calls, written from its callers.
 */
package com.kongqw.serialportlibrary;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class SerialPortFinder {

    /** The device files of the tty drivers that /proc/tty/drivers lists as serial. */
    public ArrayList<Device> getDevices() {
        ArrayList<Device> devices = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get("/proc/tty/drivers"))) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 5 || !"serial".equals(fields[fields.length - 1])) continue;
                File prefix = new File(fields[1]);
                File[] files = prefix.getParentFile().listFiles((dir, name) -> name.startsWith(prefix.getName()));
                if (files == null) continue;
                for (File file : files) {
                    devices.add(new Device(file));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return devices;
    }
}
