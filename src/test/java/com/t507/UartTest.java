package com.t507;

import static org.junit.Assert.assertFalse;

import com.zennetra.wbintelligenthardwaresdk.api.SensorScale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UartTest {

    /** Its port names are hidden values (""), which name no serial device: nothing opens. */
    @Test
    public void portsGoThroughTheirManagers() {
        Uart.setListener(0, null);
        assertFalse(Uart.open(0, 9600));
        assertFalse(Uart.write(0, new byte[]{1}));
        Uart.close(0);

        System.setLogOpen(false);
        assertFalse(SensorScale.isLog);
        System.setLogOpen(true);
    }
}
