package serial.helper.port.util;

import java.io.IOException;

import sdk.hardware.serial.util.SerialPortHelper;

/**
 * SerialPortHelper for callers that do not handle IOException: a port that does not open is
 * logged.
 */
public abstract class SerialHelper extends SerialPortHelper {

    public SerialHelper(String port, int baudRate) {
        super(port, baudRate);
    }

    @Override
    public void open() {
        try {
            super.open();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
