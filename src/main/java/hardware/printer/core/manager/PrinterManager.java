package hardware.printer.core.manager;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;

import hardware.printer.core.io.PrinterIO;
import printer.support.util.BitmapUtils;

/**
 * The printer behind every APrinter call: each method builds the ESC/POS command its name says and
 * writes it through the connected PrinterIO. Results are APrinter's codes: 0 success, -1 failure
 * (disabled, not connected or not written), -2 a parameter out of range.
 */
public class PrinterManager {
    private static final int SUCCESS = 0;
    private static final int FAIL = -1;
    private static final int ERR_PARAM = -2;
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    /** Dots in a line of 80 mm paper. */
    private static final int PAPER_WIDTH = 576;
    private static final PrinterManager INSTANCE = new PrinterManager();

    private boolean enabled;
    private PrinterIO printerIO;

    public static PrinterManager getInstance() {
        return INSTANCE;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int connect(PrinterIO io) {
        if (!enabled || !io.open()) return FAIL;
        printerIO = io;
        return SUCCESS;
    }

    public int disconnect() {
        if (printerIO == null) return FAIL;
        printerIO.close();
        printerIO = null;
        return SUCCESS;
    }

    public boolean isConnected() {
        return printerIO != null && printerIO.isConnected();
    }

    public PrinterIO getPrinterIO() {
        return printerIO;
    }

    private int send(byte... command) {
        if (!enabled || !isConnected()) return FAIL;
        return printerIO.write(command) ? SUCCESS : FAIL;
    }

    private static boolean isByte(int... values) {
        for (int value : values) {
            if (value < 0 || value > 255) return false;
        }
        return true;
    }

    /** DLE EOT 1: the printer's status byte, or FAIL when it does not answer. */
    public int getStatus() {
        if (send((byte) 0x10, (byte) 0x04, (byte) 0x01) != SUCCESS) return FAIL;
        byte[] reply = new byte[1];
        return printerIO.read(reply, 1000) > 0 ? reply[0] & 0xFF : FAIL;
    }

    public int fullCut() {
        return send(GS, (byte) 'V', (byte) 0);
    }

    public int halfCut() {
        return send(GS, (byte) 'V', (byte) 1);
    }

    /** Feeds distance dots, then cuts: position 0 a full cut, any other a partial one. */
    public int cutPaper(int distance, int position) {
        if (!isByte(distance)) return ERR_PARAM;
        return send(GS, (byte) 'V', (byte) (position == 0 ? 65 : 66), (byte) distance);
    }

    public int printAndFeedPaper(int lines) {
        if (!isByte(lines)) return ERR_PARAM;
        return send(ESC, (byte) 'd', (byte) lines);
    }

    public int printSelfTestPage() {
        return send(GS, (byte) '(', (byte) 'A', (byte) 2, (byte) 0, (byte) 0, (byte) 2);
    }

    public int printString(String message) throws UnsupportedEncodingException {
        return send(message.getBytes("GBK"));
    }

    public int reset() {
        return send(ESC, (byte) '@');
    }

    public int setPrintMode(int mode) {
        if (!isByte(mode)) return ERR_PARAM;
        return send(ESC, (byte) '!', (byte) mode);
    }

    /** GS v 0 rows of the bitmap at paper width; toGray dithers its shades first. */
    public int printRasterBitmap(Bitmap bitmap, boolean toGray) throws IOException {
        if (bitmap == null) return ERR_PARAM;
        return send(toGray ? BitmapUtils.toRasterBytesDitheredChecked(bitmap, PAPER_WIDTH)
                : BitmapUtils.toRasterBytesNoDither(bitmap, PAPER_WIDTH));
    }

    public int printRasterBitmap(Bitmap bitmap) throws IOException {
        return printRasterBitmap(bitmap, false);
    }

    /** GS k with a system from 65 (UPC-A) to 73 (CODE128) and the length of the data. */
    public int printBarCode(int barSystem, int length, String message) throws UnsupportedEncodingException {
        byte[] data = message.getBytes("GBK");
        if (barSystem < 65 || barSystem > 73 || length != data.length || !isByte(length)) return ERR_PARAM;
        return send(concat(new byte[]{GS, (byte) 'k', (byte) barSystem, (byte) length}, data));
    }

    public int setBarCodeHeight(int height) {
        if (!isByte(height)) return ERR_PARAM;
        return send(GS, (byte) 'h', (byte) height);
    }

    public int setBarCodeWidth(int width) {
        if (width < 2 || width > 6) return ERR_PARAM;
        return send(GS, (byte) 'w', (byte) width);
    }

    /** A GS ( k function of symbol cn: its parameters after pL pH cn fn. */
    private static byte[] symbolFunction(int cn, int fn, byte... parameters) {
        int length = parameters.length + 2;
        return concat(new byte[]{GS, (byte) '(', (byte) 'k', (byte) length, (byte) (length >> 8), (byte) cn, (byte) fn}, parameters);
    }

    private static byte[] storeAndPrint(int cn, String message) {
        byte[] data = concat(new byte[]{48}, message.getBytes());
        return concat(symbolFunction(cn, 80, data), symbolFunction(cn, 81, (byte) 48));
    }

    /** QR code with modules of moduleSize dots (1 to 16); a full cut after it when isCut. */
    public int printQRCode(String message, int moduleSize, boolean isCut) {
        if (moduleSize < 1 || moduleSize > 16 || message.isEmpty()) return ERR_PARAM;
        int result = send(concat(symbolFunction(49, 67, (byte) moduleSize), storeAndPrint(49, message)));
        return result == SUCCESS && isCut ? fullCut() : result;
    }

    /** PDF417 with error correction level 0 to 8, module width 2 to 8 and row height 2 to 8. */
    public int printPDFCode(String message, int errorLevel, int width, int height) {
        if (errorLevel < 0 || errorLevel > 8 || width < 2 || width > 8 || height < 2 || height > 8 || message.isEmpty()) return ERR_PARAM;
        return send(concat(symbolFunction(48, 67, (byte) width), symbolFunction(48, 68, (byte) height),
                symbolFunction(48, 69, (byte) 48, (byte) (48 + errorLevel)), storeAndPrint(48, message)));
    }

    public int printFeed() {
        return send((byte) '\n');
    }

    public int setAlignMode(int align) {
        if (align < 0 || align > 2) return ERR_PARAM;
        return send(ESC, (byte) 'a', (byte) align);
    }

    public int setLeftMargin(int nL, int nH) {
        if (!isByte(nL, nH)) return ERR_PARAM;
        return send(GS, (byte) 'L', (byte) nL, (byte) nH);
    }

    public int setLineSpace(int space) {
        if (!isByte(space)) return ERR_PARAM;
        return send(ESC, (byte) '3', (byte) space);
    }

    public int resetLineSpace() {
        return send(ESC, (byte) '2');
    }

    public int setCharRightSpace(int space) {
        if (!isByte(space)) return ERR_PARAM;
        return send(ESC, (byte) ' ', (byte) space);
    }

    /** DC2 # n: the print density. */
    public int setPrintColorSize(int density) {
        if (!isByte(density)) return ERR_PARAM;
        return send((byte) 0x12, (byte) '#', (byte) density);
    }

    /** GS ! with width and height enlargements of 0 to 7. */
    public int setCharSize(int enlargeW, int enlargeH) {
        if (enlargeW < 0 || enlargeW > 7 || enlargeH < 0 || enlargeH > 7) return ERR_PARAM;
        return send(GS, (byte) '!', (byte) (enlargeW << 4 | enlargeH));
    }

    public int setInterCharSet(int charSet) {
        if (charSet < 0 || charSet > 15) return ERR_PARAM;
        return send(ESC, (byte) 'R', (byte) charSet);
    }

    public int sendOrder(byte[] order) {
        if (order == null || order.length == 0) return ERR_PARAM;
        return send(order);
    }

    public int setAbsolutePosition(int nL, int nH) {
        if (!isByte(nL, nH)) return ERR_PARAM;
        return send(ESC, (byte) '$', (byte) nL, (byte) nH);
    }

    public int setRelativePosition(int nL, int nH) {
        if (!isByte(nL, nH)) return ERR_PARAM;
        return send(ESC, (byte) '\\', (byte) nL, (byte) nH);
    }

    /** Sends the firmware file to the printer as it is. */
    public int updateFirmware(File file) {
        try {
            return send(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return FAIL;
        }
    }

    private static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) length += part.length;
        byte[] all = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, all, offset, part.length);
            offset += part.length;
        }
        return all;
    }
}
