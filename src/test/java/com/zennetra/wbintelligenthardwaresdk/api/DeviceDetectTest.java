/*
 * Checks that DeviceDetect.getDevices lists every /dev/ttySn of the machine running the test, in
 * sorted path order, and compares only that subset of its results.
 */
package com.zennetra.wbintelligenthardwaresdk.api;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetectTest {

    @Test
    public void listsTheSerialDevices() {
        File[] ttyS = new File("/dev").listFiles((dir, name) -> name.matches("ttyS\\d+"));
        String[] expected = Arrays.stream(ttyS).map(File::getPath).sorted().toArray(String[]::new);
        // Other device paths are filtered out; the ttyS entries keep their returned order, so they
        // must already come sorted.
        String[] found = Arrays.stream(DeviceDetect.getDevices()).filter(p -> p.matches("/dev/ttyS\\d+")).toArray(String[]::new);
        assertArrayEquals(expected, found);
    }
}
