/*
 * Builds printer command byte arrays. Fixed commands and one-byte arguments go through command,
 * tab layouts through tabbed, and barcode or 2D symbol data is encoded in GBK and framed with a
 * length or a NUL. Every method is static and returns a new array, so nothing is shared between
 * calls.
 */
package com.zennetra.wbintelligenthardwaresdk.printer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * The commands BPrinter sends: each tXXXX returns the bytes its name spells (t1b4a is 1B 4A),
 * followed by its arguments, a number as one byte and text in GBK.
 */
public class BrightekCommandM {
    /**
     * All text and symbol data is encoded with this charset, so byte counts are of GBK bytes, not
     * characters; a Chinese character takes two.
     */
    private static final Charset GBK = Charset.forName("GBK");

    /**
     * Narrows each int to its low 8 bits, so t1b4a(24) gives 1B 4A 18 and an argument of 256 goes
     * out as 00.
     */
    private static byte[] command(int... bytes) {
        byte[] out = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) out[i] = (byte) bytes[i];
        return out;
    }

    public static byte[] t1b40() {
        return command(0x1B, 0x40);
    }

    public static byte[] t0D() {
        return command(0x0D);
    }

    public static byte[] t0A() {
        return command(0x0A);
    }

    public static byte[] t1b4a(int n) {
        return command(0x1B, 0x4A, n);
    }

    public static byte[] t1b38(int n) {
        return command(0x1B, 0x38, n);
    }

    public static byte[] t1b6d(int n) {
        return command(0x1B, 0x6D, n);
    }

    public static byte[] t1b55(int n) {
        return command(0x1B, 0x55, n);
    }

    public static byte[] t1b56(int n) {
        return command(0x1B, 0x56, n);
    }

    public static byte[] t1b57(int n) {
        return command(0x1B, 0x57, n);
    }

    public static byte[] t1b2d(int n) {
        return command(0x1B, 0x2D, n);
    }

    public static byte[] t1b2b(int n) {
        return command(0x1B, 0x2B, n);
    }

    public static byte[] t1b69(int n) {
        return command(0x1B, 0x69, n);
    }

    public static byte[] t1b63(int n) {
        return command(0x1B, 0x63, n);
    }

    public static byte[] t1c49(int n) {
        return command(0x1C, 0x49, n);
    }

    public static byte[] t1b31(int n) {
        return command(0x1B, 0x31, n);
    }

    public static byte[] t1b70(int n) {
        return command(0x1B, 0x70, n);
    }

    public static byte[] t1b61(int n) {
        return command(0x1B, 0x61, n);
    }

    public static byte[] t1b51(int n) {
        return command(0x1B, 0x51, n);
    }

    public static byte[] t1b6c(int n) {
        return command(0x1B, 0x6C, n);
    }

    public static byte[] t1d48(int n) {
        return command(0x1D, 0x48, n);
    }

    public static byte[] t1d68(int n) {
        return command(0x1D, 0x68, n);
    }

    public static byte[] t1d77(int n) {
        return command(0x1D, 0x77, n);
    }

    public static byte[] t1f5535(int n) {
        return command(0x1F, 0x55, 0x35, n);
    }

    public static byte[] t1b1e() {
        return command(0x1B, 0x1E);
    }

    /** Vertical tab stops at the given line counts, ended by NUL. */
    public static byte[] t1b42(String[] lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(command(0x1B, 0x42));
        // Each entry must parse as a decimal integer after trimming, or Integer.parseInt throws
        // NumberFormatException; write keeps only the low byte.
        for (String line : lines) out.write(Integer.parseInt(line.trim()));
        // The closing NUL ends the list of stops, as the trailing 0 in t1b42_3 does.
        out.write(0);
        return out.toByteArray();
    }

    /** Three vertical tab stops, then each text on its own stop (VT before each). */
    public static byte[] t1b42_3(int line1, int line2, int line3, String text1, String text2, String text3) {
        return tabbed(command(0x1B, 0x42, line1, line2, line3, 0), 0x0B, new String[]{text1, text2, text3});
    }

    /** Horizontal tab stops at the given columns, then each text in its column (HT before each). */
    public static byte[] t1b44(int[] columns, String[] texts) {
        // The array has two slots for ESC D, one per column, and one left at 0 by array creation
        // as the closing NUL: columns {8, 16, 24} give 1B 44 08 10 18 00.
        byte[] stops = new byte[columns.length + 3];
        stops[0] = 0x1B;
        stops[1] = 0x44;
        for (int i = 0; i < columns.length; i++) stops[i + 2] = (byte) columns[i];
        return tabbed(stops, 0x09, texts);
    }

    public static byte[] t1b44_3(int column1, int column2, int column3, String text1, String text2, String text3) {
        return t1b44(new int[]{column1, column2, column3}, new String[]{text1, text2, text3});
    }

    /**
     * Writes the stop command, then for each text the tab byte and its GBK bytes, and ends with LF
     * so the line prints; an empty texts array yields just the stops and LF.
     */
    private static byte[] tabbed(byte[] stops, int tab, String[] texts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(stops);
        for (String text : texts) {
            out.write(tab);
            out.writeBytes(text.getBytes(GBK));
        }
        out.write(0x0A);
        return out.toByteArray();
    }

    /** GS k: systems from 65 take the data length first, the others end the data with NUL. */
    public static byte[] t1d6b(int mode, String data) {
        byte[] bytes = data.getBytes(GBK);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(command(0x1D, 0x6B, mode));
        // The length goes out as one byte; for mode 73 and "AB" the output is 1D 6B 49 02 41 42.
        if (mode >= 65) out.write(bytes.length);
        out.writeBytes(bytes);
        if (mode < 65) out.write(0);
        return out.toByteArray();
    }

    public static byte[] t1d28Qr(String data) {
        return symbol(0x31, data);
    }

    public static byte[] t1d28Pdf417(String data) {
        return symbol(0x30, data);
    }

    /** GS ( k: store the data in symbol cn, then print it. */
    private static byte[] symbol(int cn, String data) {
        byte[] bytes = data.getBytes(GBK);
        // pL pH count the three bytes cn, fn and m as well as the data: 300 data bytes give 303,
        // sent as pL 2F and pH 01.
        int length = bytes.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(command(0x1D, 0x28, 0x6B, length, length >> 8, cn, 0x50, 0x30));
        out.writeBytes(bytes);
        // The second function (fn 51) prints the stored symbol; its pL of 3 covers cn, fn and m.
        out.writeBytes(command(0x1D, 0x28, 0x6B, 0x03, 0x00, cn, 0x51, 0x30));
        return out.toByteArray();
    }
}
