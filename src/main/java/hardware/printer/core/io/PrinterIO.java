package hardware.printer.core.io;

/**
 * A link to a printer: PrinterManager writes commands through it and reads the printer's replies.
 */
public interface PrinterIO {

    /** Opens the link; false when no printer can be reached. */
    boolean open();

    void close();

    boolean isConnected();

    /** false when the bytes could not all be written. */
    boolean write(byte[] data);

    /** Reads what the printer answered into buffer, waiting up to timeoutMs; -1 for nothing. */
    int read(byte[] buffer, int timeoutMs);
}
