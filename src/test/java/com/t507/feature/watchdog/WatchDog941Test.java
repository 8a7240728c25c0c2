package com.t507.feature.watchdog;

import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WatchDog941Test {

    /** Its port is a hidden value (""), which SerialHelper cannot open. */
    @Test
    public void opensThroughSerialHelper() {
        assertThrows(SecurityException.class, WatchDog941::open);
        WatchDog941.close();
    }
}
