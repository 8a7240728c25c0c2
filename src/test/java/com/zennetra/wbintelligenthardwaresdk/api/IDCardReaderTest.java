/*
 * Tests IDCardReader on a pseudo-terminal by scripting its replies and checking what each read
 * delivers to the listener. frame() builds a reply with its length and XOR check, text() lays out
 * the 256-byte card text, and card() wraps that text with photo and fingerprint bytes. connect()
 * runs the SAM, select and status handshake that most tests need first. The reader's ComApi field
 * is used both for the SAM id and to decide in tearDown whether to close the reader.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;

import com.zennetra.wbintelligenthardwaresdk.model.IDCardInfo;

import idreader.sdk.card.protocol.FileLogger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.hardware.serial.util.HexConverter;
import testing.PtyDevice;

@RunWith(RobolectricTestRunner.class)
public class IDCardReaderTest {
    /**
     * Each constant is the exact request the reader sends; the scripted replies are built with
     * frame().
     */
    private static final String SAM = "AAAAAA9669000312FFEE";
    private static final String SELECT = "AAAAAA96690003200122";
    private static final String STATUS = "AAAAAA96690003200221";
    private static final String READ_ALL = "AAAAAA96690003301023";
    private static final String UID = "AAAAAA96690003300536";
    /** SAM info: bytes 05 and 03, then three little-endian serials, the last one 2176045389. */
    private static final String SAM_INFO = "000090" + "0500030010270000" + "010000004DD1B381";

    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Text callbacks are queued as strings, and readIDCard queues the IDCardInfo object itself.
     */
    private final IDCardReader reader = new IDCardReader(RuntimeEnvironment.getApplication(), "reader", new IDCardReader.OnReadListener() {
        @Override
        public void autoRead(int type, String cardNo, String cardType) {
            events.add("auto " + type + " " + cardNo + "/" + cardType);
        }

        @Override
        public void readM1(String cardNo, String blockData) {
            events.add("m1 " + cardNo + "/" + blockData);
        }

        @Override
        public void readIDCard(IDCardInfo idCardInfo) {
            events.add(idCardInfo);
        }

        @Override
        public void readBank(String id, String lifedate) {
            events.add("bank " + id + "/" + lifedate);
        }
    });
    private PtyDevice device;

    /** Header, length (payload plus the check byte), payload and the XOR of length and payload. */
    private static String frame(String payload) {
        // For payload "000090" the length is 3 + 1 = 4, so the body is 00 04 00 00 90. Its XOR is
        // 0x94, which gives AAAAAA9669000400009094.
        byte[] body = HexConverter.hexToBytes(String.format("%04X", payload.length() / 2 + 1) + payload);
        int check = 0;
        // The sign of each byte does not matter, because the (byte) cast keeps only the low eight
        // bits.
        for (byte b : body) check ^= b;
        return "AAAAAA9669" + HexConverter.bytesToHex(body) + HexConverter.byteToHex((byte) check);
    }

    /** The card's 256 text bytes: fields padded to their widths, in UTF-16LE, type at byte 248. */
    private static String text(char type, Object... fieldsAndWidths) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < fieldsAndWidths.length; i += 2) {
            StringBuilder field = new StringBuilder((String) fieldsAndWidths[i]);
            while (field.length() < (Integer) fieldsAndWidths[i + 1]) field.append(' ');
            text.append(field);
        }
        // copyOf cuts or zero-pads to 256 bytes, and the type then overwrites byte 248, which is
        // the low byte of character 124.
        byte[] bytes = Arrays.copyOf(text.toString().getBytes(StandardCharsets.UTF_16LE), 256);
        bytes[248] = (byte) type;
        return HexConverter.bytesToHex(bytes);
    }

    private static String card(String text) {
        // The six bytes 01 00 04 00 04 00, read as little-endian counts, match the 256 text bytes,
        // the 1024 photo bytes of 57 and the 1024 fingerprint bytes of F0.
        return frame("000090" + "010004000400" + text + "57".repeat(1024) + "F0".repeat(1024));
    }

    /**
     * The widths add up to 110 characters, or 220 bytes, and the rest of the 256 bytes are zeros.
     */
    private static final String RESIDENT = text(' ', "张三", 15, "1", 1, "01", 2, "19900102", 8, "北京市东城区1号", 35,
            "110101199001021234", 18, "北京市公安局", 15, "20150601", 8, "长期", 8);

    @Before
    public void setUp() throws Exception {
        device = new PtyDevice();
    }

    @After
    public void tearDown() throws Exception {
        // Some tests never connect, so close is only called when a serial port was opened.
        if (reader.ComApi.serialPort != null) reader.close();
        device.close();
    }

    private void connect() throws Exception {
        // SELECT is answered with status 9F and STATUS with 90; after that, connect returns 0.
        device.answer(SAM, frame(SAM_INFO), SELECT, frame("00009F"), STATUS, frame("000090"));
        assertEquals(0, reader.connect(device.port, 115200));
    }

    @Test
    public void connectsOnlyToAReaderThatAnswers() throws Exception {
        // 1 means the path could not be opened, and 2 means the port was opened but nothing
        // answered, because no reply was scripted yet.
        assertEquals(1, reader.connect("/dev/absent-card-reader", 115200));
        assertEquals(2, reader.connect(device.port, 115200));
        connect();
        device.answer(SAM, frame(SAM_INFO));
        // The serials 10000 and 1 are zero-padded to ten digits, and the last one is printed as
        // is.
        assertEquals("05.03-0000010000-0000000001-2176045389", reader.ComApi.readSamId());
    }

    @Test
    public void readsEachKindOfCard() throws Exception {
        connect();
        device.answer(READ_ALL, card(RESIDENT), UID, frame("000090" + "0102030405060708"));
        assertEquals(0, reader.readIdCard());
        IDCardInfo card = (IDCardInfo) events.poll();
        // Sex "1" becomes 男, nation "01" becomes 汉, and the start date 20150601 becomes
        // 2015.06.01. The blank type character puts two spaces at the front, and the padding
        // spaces around each field are removed.
        assertEquals("  张三 男 汉 1990-01-02 北京市东城区1号 110101199001021234 北京市公安局 2015.06.01 长期 0102030405060708",
                String.join(" ", card.cardType, card.name, card.sex, card.nation, new SimpleDateFormat("yyyy-MM-dd").format(card.birthDate),
                        card.address, card.idNumber, card.issuer, card.startDate, card.endDate, card.uid));
        // Photo and fingerprint bytes are passed through unchanged.
        assertEquals(0x57, card.photoData[0]);
        assertEquals((byte) 0xF0, card.fingerprintData[1023]);
        // Nation code 97 maps to 其他. A UID reply with status 91 and no data still lets the read
        // return 0.
        device.answer(READ_ALL, card(text(' ', "王五", 15, "1", 1, "97", 2, "19900102", 8)), UID, frame("000091"));
        assertEquals(0, reader.readIdCard());
        assertEquals("其他", ((IDCardInfo) events.poll()).nation);

        // For type I, sex "2" gives 女, the dates stay raw, and the 1500 field lands in issuer.
        device.answer(READ_ALL, card(text('I', "ZHANG SAN", 60, "2", 1, "USA110090101001", 15, "USA", 3, "张三", 15,
                "20200101", 8, "20300101", 8, "19900102", 8, "05", 2, "1500", 4)), UID, frame("000091"));
        assertEquals(0, reader.readIdCard());
        card = (IDCardInfo) events.poll();
        assertEquals("I ZHANG SAN 女 USA110090101001 张三 20200101 20300101 05 1500", String.join(" ", card.cardType, card.name,
                card.sex, card.idNumber, card.chineseName, card.startDate, card.endDate, card.certVersion, card.issuer));

        // For type J, the end date is dotted, and the pass number and issue count come from the
        // last two fields.
        device.answer(READ_ALL, card(text('J', "李四", 15, "2", 1, "", 2, "19900102", 8, "香港", 35, "810000199001021234", 18,
                "公安部", 15, "20200101", 8, "20250101", 8, "H12345678", 9, "01", 2)), UID, frame("000091"));
        assertEquals(0, reader.readIdCard());
        card = (IDCardInfo) events.poll();
        assertEquals("J 李四 女 810000199001021234 2025.01.01 H12345678 01", String.join(" ", card.cardType, card.name,
                card.sex, card.idNumber, card.endDate, card.passNumber, card.issueCount));

        device.answer(READ_ALL, frame("000041"));
        // A status of 41 in reply to READ_ALL makes readIdCard return 6.
        assertEquals(6, reader.readIdCard());
    }

    @Test
    public void readsAndWritesMifareBlocks() throws Exception {
        connect();
        String key = "ff,ff,ff,ff,ff,ff";
        // The arguments are checked before anything is sent. A 2-byte key gives -1, a 3-byte uid
        // gives -2 even with bad data, and 2 data bytes give -3.
        assertEquals(-1, reader.readM1((byte) 0, (byte) 4, "ff,ff", "01,02,03,04"));
        assertEquals(-2, reader.writeM1((byte) 0, (byte) 4, key, "01,02,03", "00"));
        assertEquals(-3, reader.writeM1((byte) 0, (byte) 4, key, "01,02,03,04", "00,11"));

        // The request is matched byte for byte, including the uid, block 04 and the six FF key
        // bytes. The reply's 16 data bytes reach readM1 in lowercase hex, each followed by a
        // space.
        device.answer(frame("0063000102030404FFFFFFFFFFFF"), frame("000090" + "01020304" + "00112233445566778899AABBCCDDEEFF"));
        assertEquals(0, reader.readM1((byte) 0, (byte) 4, key, "01,02,03,04"));
        assertEquals("m1 01 02 03 04 /00 11 22 33 44 55 66 77 88 99 aa bb cc dd ee ff ", events.poll());

        String block = "00,11,22,33,44,55,66,77,88,99,aa,bb,cc,dd,ee,ff";
        device.answer(frame("0064000102030404FFFFFFFFFFFF00112233445566778899AABBCCDDEEFF"), frame("000090" + "01020304"));
        assertEquals(0, reader.writeM1((byte) 0, (byte) 4, key, "01,02,03,04", block));
    }

    @Test
    public void readsTheBankCardThroughItsApduSteps() throws Exception {
        connect();
        String selected = "6F0A840841" + "00".repeat(6) + "9000";
        // Each step goes out as 00 52, a length and a command. For example, 13 is 0x13 = 19 bytes:
        // five header bytes plus the 0E = 14 data bytes. The same selected reply answers every
        // select and the first record read.
        device.answer(frame("0051"), frame("3B0000"),
                frame("005213" + "00A404000E315041592E5359532E4444463031"), frame(selected),
                frame("005205" + "00B2010C00"), frame(selected),
                frame("00520D" + "00A4040008A000000333010101"), frame(selected),
                frame("005205" + "00B2011400"), frame("70105A0862220212345678" + "9F5F2403251231" + "9000"));
        assertEquals(0, reader.readBankCard());
        // The card number arrives in groups of four digits and the expiry in pairs, each followed
        // by a space.
        assertEquals("bank 6222 0212 3456 789 /25 12 31 ", events.poll());
    }

    @Test
    public void unpacksThePhotoIntoABmpFile() throws Exception {
        File bmp = File.createTempFile("photo", ".bmp");
        byte[] bmpBuffer = new byte[38862];
        // A zero photo still unpacks and returns 1. After "BM", the bytes CE 97 begin the
        // little-endian file size 0x97CE = 38862.
        assertEquals(1, reader.unpack(new byte[1024], bmpBuffer, bmp.getPath()));
        byte[] written = Files.readAllBytes(bmp.toPath());
        assertEquals(38862, written.length);
        assertEquals("424DCE97", HexConverter.bytesToHex(Arrays.copyOf(written, 4)));
    }

    @Test
    public void autoReadPollsUntilRemoved() throws Exception {
        // Called first to show that removing auto-read when none is running does no harm.
        reader.removeAutoRead();
        connect();
        // The first poll reads the ID card. In the second, SELECT gets status 80, and the next two
        // replies lead to an auto event whose card number 01020304 is reported reversed as 04 03
        // 02 01 and whose card type is 04 00.
        device.answer(SELECT, frame("00009F"), STATUS, frame("000090"), READ_ALL, card(RESIDENT), UID, frame("000091"),
                SELECT, frame("000080"), frame("006100"), frame("000090" + "01020304" + "0400"));
        reader.startAutoRead(new Handler(getMainLooper()), 100);
        assertEquals("张三", ((IDCardInfo) PtyDevice.pollMain(events)).name);
        assertEquals("auto 0 04 03 02 01 /04 00 ", PtyDevice.pollMain(events));
        reader.removeAutoRead();
        // After removal, the main looper is advanced 500 ms, yet no request reaches the device
        // within 100 ms.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        device.expectSilence(100);
    }

    @Test
    public void fileLoggerAppendsTimeStampedLines() throws Exception {
        File log = File.createTempFile("reader", ".log");
        // FileLogger settings are static, so logging is switched off in finally to keep it out of
        // the other tests.
        FileLogger.logFilePath = log.getPath();
        FileLogger.enabled = true;
        try {
            connect();
        } finally {
            FileLogger.enabled = false;
        }
        String lines = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // The first line holds the timestamp and the SAM request in spaced hex, and a later line
        // ends with the connection-success text.
        assertTrue(lines, lines.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:下发：AA AA AA 96 69 00 03 12 FF EE \n.*连接成功\n.*"));
    }
}
