package com.selvivo.tzc.dewoserialport.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the serial devices the system has: the nodes under /dev of every tty driver that
 * /proc/tty/drivers lists with the type "serial".
 */
public class SerialPortFinder {

    /**
     * Sorted paths, such as "/dev/ttyS0"; with sorted false, in driver and directory order.
     */
    public String[] getAllDevicesPath(boolean sorted) {
        List<String> paths = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/tty/drivers"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split(" +");
                if (fields.length < 5 || !fields[fields.length - 1].equals("serial")) continue;
                File node = new File(fields[1]);
                File[] files = node.getParentFile().listFiles();
                if (files == null) continue;
                for (File file : files) {
                    if (file.getName().startsWith(node.getName())) {
                        paths.add(file.getAbsolutePath());
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (sorted) paths.sort(null);
        return paths.toArray(new String[0]);
    }
}
