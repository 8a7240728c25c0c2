package com.zennetra.wbintelligenthardwaresdk.model;

/**
 * One read from a serial port: the bytes received.
 */
public class ComBean {
    public byte[] bRec;

    /**
     * Copies the first size bytes of buffer.
     */
    public ComBean(String port, byte[] buffer, int size) {
        bRec = new byte[size];
        System.arraycopy(buffer, 0, bRec, 0, size);
    }
}
