package com.zennetra.wbintelligenthardwaresdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.PtyDevice;

@RunWith(RobolectricTestRunner.class)
public class RangeFinderAndDeviceDetectTest {

    /** Its header is a hidden value (""), so no frame is taken for a distance. */
    @Test
    public void rangeFinderReadsFramesButMatchesNoHeader() throws Exception {
        LinkedBlockingQueue<Integer> distances = new LinkedBlockingQueue<>();
        try (PtyDevice device = new PtyDevice()) {
            RangeFinder finder = new RangeFinder(device.port, distances::add);
            device.write("01020304");
            assertNull(distances.poll(500, TimeUnit.MILLISECONDS));
            finder.stopRead();
        }
        new RangeFinder("/dev/absent-range-finder", distances::add).stopRead();
    }

    @Test
    public void listsTheSerialDevices() {
        File[] ttyS = new File("/dev").listFiles((dir, name) -> name.matches("ttyS\\d+"));
        String[] expected = Arrays.stream(ttyS).map(File::getPath).sorted().toArray(String[]::new);
        String[] found = Arrays.stream(DeviceDetect.getDevices()).filter(p -> p.matches("/dev/ttyS\\d+")).toArray(String[]::new);
        assertArrayEquals(expected, found);
    }
}
