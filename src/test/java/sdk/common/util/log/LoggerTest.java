/*
 * Checks Logger's level filter, default tag, argument joining, throwable traces and blank-message
 * placeholder. An adapter captures each emitted line as "priority/tag/message".
 */
package sdk.common.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private final List<String> lines = new ArrayList<>();

    @Before
    public void setUp() {
        Logger.clearAdapters();
        Logger.level = "V";
        Logger.addAdapter((priority, tag, message) -> lines.add(priority + "/" + tag + "/" + message));
    }

    @After
    public void tearDown() {
        // Logger's level and adapters are static, so both are reset after each test to keep one
        // test's setup out of the next.
        Logger.clearAdapters();
        Logger.level = "V";
    }

    @Test
    public void passesMessageWithDescribedArgumentsAtAndAboveTheLevel() {
        Logger.level = "W";
        Logger.info("dropped");
        Logger.error("weight ", 12, " ", new int[]{1, 2}, null);
        Logger.log(Log.WARN, null, "warn");
        Logger.println(Log.DEBUG, "other", "below the level", null);

        // Info and the DEBUG println fall below W and are dropped. The error's arguments are
        // joined as strings, with the int array shown by its elements and null as "null", and the
        // null tag becomes icod.
        assertEquals(List.of(Log.ERROR + "/icod/weight 12 [1, 2]null", Log.WARN + "/icod/warn"), lines);
    }

    @Test
    public void emptyLevelDropsEverything() {
        Logger.level = "";
        Logger.error("dropped");
        // With an empty level even ASSERT is dropped.
        Logger.println(Log.ASSERT, "icod", "dropped too", null);

        assertTrue(lines.isEmpty());
    }

    @Test
    public void throwableTraceFollowsTheMessageOrStandsAlone() {
        Logger.error(new IllegalStateException("boom"), "failed");
        Logger.println(Log.ERROR, "icod", null, new IllegalArgumentException("alone"));

        // A throwable after a message is appended as " : " plus its stack trace; with a null
        // message the trace is the whole line.
        assertTrue(lines.get(0).startsWith(Log.ERROR + "/icod/failed : java.lang.IllegalStateException: boom\n\tat "));
        assertTrue(lines.get(1).startsWith(Log.ERROR + "/icod/java.lang.IllegalArgumentException: alone\n\tat "));
    }

    @Test
    public void blankMessageBecomesPlaceholder() {
        Logger.info("");
        Logger.info("  ");

        assertEquals(List.of(Log.INFO + "/icod/Empty/NULL log message", Log.INFO + "/icod/Empty/NULL log message"), lines);
    }
}
