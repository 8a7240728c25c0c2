/*
 * Stand-in for the outside serial port library com.kongqw.serialportlibrary, which no registry
 * serves: the members the SDK calls, written from its callers.
 */
package com.kongqw.serialportlibrary.listener;

import java.io.File;

public interface OnOpenSerialPortListener {

    enum Status {
        NO_READ_WRITE_PERMISSION,
        OPEN_FAIL
    }

    void onSuccess(File device);

    void onFail(File device, Status status);
}
