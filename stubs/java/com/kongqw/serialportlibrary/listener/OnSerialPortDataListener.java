/*
 * Stand-in for the outside serial port library com.kongqw.serialportlibrary, which no registry
 * serves: the members the SDK calls, written from its callers.
 */
package com.kongqw.serialportlibrary.listener;

public interface OnSerialPortDataListener {

    void onDataReceived(byte[] bytes);

    void onDataSent(byte[] bytes);
}
