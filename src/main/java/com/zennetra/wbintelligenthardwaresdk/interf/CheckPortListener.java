package com.zennetra.wbintelligenthardwaresdk.interf;

/**
 * Whether a device answered on the port that was checked.
 */
public interface CheckPortListener {
    void result(boolean connected);
}
