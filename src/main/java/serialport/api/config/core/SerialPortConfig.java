package serialport.api.config.core;

/**
 * The port and line settings SerialPortHelper opens with.
 */
public class SerialPortConfig {
    public String port;
    public int baudRate;
    public int dataBits;
    public int stopBits;
    public char parity;
    public int flowControl;
}
