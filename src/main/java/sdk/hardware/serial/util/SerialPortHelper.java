package sdk.hardware.serial.util;

import com.zennetra.wbintelligenthardwaresdk.model.ComBean;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import norlavio.SerialPort;

/**
 * One serial port opened through norlavio.SerialPort. Once data is waiting, the read thread
 * pauses rDelay ms so that the rest of the frame arrives, then hands everything read to
 * onDataReceived.
 */
public abstract class SerialPortHelper {
    private final String port;
    private final int baudRate;
    private int rDelay = 50;
    private SerialPort serialPort;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Thread readThread;
    private volatile boolean sending;

    public SerialPortHelper(String port, int baudRate) {
        this.port = port;
        this.baudRate = baudRate;
    }

    public abstract void onDataReceived(ComBean ComRecData);

    public void setrDelay(int rDelay) {
        this.rDelay = rDelay;
    }

    /**
     * Throws SecurityException when the device cannot be read and written, IOException when it
     * does not open.
     */
    public void open() throws IOException {
        serialPort = new SerialPort(new File(port), baudRate, 0);
        serialPort.openPort();
        inputStream = serialPort.getInputStream();
        outputStream = serialPort.getOutputStream();
        sending = true;
        readThread = new Thread(this::readLoop, "SerialPortHelper " + port);
        readThread.start();
    }

    private void readLoop() {
        byte[] buffer = new byte[1024];
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (inputStream.available() > 0) {
                    Thread.sleep(rDelay);
                    int size = inputStream.read(buffer);
                    if (size > 0) {
                        onDataReceived(new ComBean(port, buffer, size));
                    }
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (InterruptedException e) {
            // close() interrupts the thread.
        } catch (Throwable e) {
            // So does a port closed under it or an error in onDataReceived.
            if (!Thread.currentThread().isInterrupted()) e.printStackTrace();
        }
    }

    /**
     * Does nothing after stopSend or close, or before open.
     */
    public void send(byte[] bOutArray) {
        if (!sending) return;
        try {
            outputStream.write(bOutArray);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendHex(String sHex) {
        send(HexConverter.hexToBytes(sHex));
    }

    public void stopSend() {
        sending = false;
    }

    public void close() {
        sending = false;
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
    }
}
