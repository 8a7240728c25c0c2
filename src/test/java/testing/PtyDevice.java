package testing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import sdk.hardware.serial.util.HexConverter;

/**
 * A pseudo-terminal pair from socat: the SDK opens {@link #port}, the test plays the device on
 * the other end.
 */
public final class PtyDevice implements Closeable {
    public final String port;
    private final Process socat;
    private final FileInputStream in;
    private final FileOutputStream out;

    public PtyDevice() throws Exception {
        File dir = Files.createTempDirectory("pty").toFile();
        File sdkEnd = new File(dir, "sdk");
        File deviceEnd = new File(dir, "device");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + sdkEnd, "pty,raw,echo=0,link=" + deviceEnd)
                .redirectErrorStream(true).start();
        await(() -> sdkEnd.exists() && deviceEnd.exists());
        port = sdkEnd.getPath();
        in = new FileInputStream(deviceEnd);
        out = new FileOutputStream(deviceEnd);
    }

    public void write(String hex) throws IOException {
        write(HexConverter.hexToBytes(hex));
    }

    public void write(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    /** Up to count bytes, as hex, whatever arrived within two seconds. */
    public String read(int count) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + 2000;
        while (got.size() < count && System.currentTimeMillis() < end) {
            if (in.available() > 0) {
                byte[] buffer = new byte[count - got.size()];
                got.write(buffer, 0, in.read(buffer));
            } else {
                Thread.sleep(5);
            }
        }
        return HexConverter.bytesToHex(got.toByteArray());
    }

    public void expect(String hex) throws Exception {
        assertEquals(hex.toUpperCase(), read(hex.length() / 2));
    }

    /** Reads until the bytes read end with hex, within two seconds. */
    public void skipUntil(String hex) throws Exception {
        String got = "";
        long end = System.currentTimeMillis() + 2000;
        while (!got.endsWith(hex.toUpperCase())) {
            assertTrue("no " + hex + " in " + got, System.currentTimeMillis() < end);
            got += read(1);
        }
    }

    /**
     * On another thread, for a caller that blocks until the device answers: pairs of a request and
     * the reply written once that request has arrived, in order.
     */
    public void answer(String... requestsAndReplies) {
        new Thread(() -> {
            try {
                for (int i = 0; i < requestsAndReplies.length; i += 2) {
                    skipUntil(requestsAndReplies[i]);
                    write(requestsAndReplies[i + 1]);
                }
            } catch (Exception | AssertionError e) {
                e.printStackTrace();
            }
        }).start();
    }

    /** Drops what arrived so far. */
    public void drain() throws IOException {
        in.read(new byte[in.available()]);
    }

    /** Nothing arrives within the given time. */
    public void expectSilence(long millis) throws Exception {
        Thread.sleep(millis);
        assertEquals(0, in.available());
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** The next item, running the main looper's tasks while waiting, within five seconds. */
    public static <T> T pollMain(BlockingQueue<T> queue) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        T item;
        while ((item = queue.poll(10, TimeUnit.MILLISECONDS)) == null && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        return item;
    }

    @Override
    public void close() throws IOException {
        in.close();
        out.close();
        socat.destroy();
    }
}
