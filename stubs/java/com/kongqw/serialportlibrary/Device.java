/*
 * Stand-in for the outside serial port library com.kongqw.serialportlibrary, which no registry
 * serves: the members the SDK calls, written from its callers.
 */
package com.kongqw.serialportlibrary;

import java.io.File;

/** A serial device: its name, such as "ttyS1", and its file. */
public class Device {
    private final File file;

    public Device(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public File getFile() {
        return file;
    }
}
