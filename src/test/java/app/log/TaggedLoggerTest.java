/*
 * Checks the output of TaggedLogger through AndroidLogSink as Robolectric's ShadowLog captures it.
 * logged() reduces the captured records to "level tag message" strings for three tags only, so
 * other logging during the run does not disturb the list. The tests show that a sink with a tag
 * list lets debug through only for those tags, and that a WARN sink drops debug and info.
 */
package app.log;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaggedLoggerTest {
    private static List<String> logged() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (List.of("Net", "Ui", "Any").contains(item.tag)) {
                lines.add(item.type + " " + item.tag + " " + item.msg);
            }
        }
        return lines;
    }

    @Test
    public void logsWithPrefixAndFiltersDebugByTag() {
        TaggedLogger net = new TaggedLogger(new AndroidLogSink(LogSink.LogLevel.DEBUG, List.of("Net")), "Net", "Wifi");
        TaggedLogger ui = new TaggedLogger(new AndroidLogSink(LogSink.LogLevel.DEBUG, List.of("Net")), "Ui");
        net.debug("up %d", 1);
        ui.debug("hidden");
        ui.info("shown 100%");
        net.warn("slow");
        // A second tag becomes a "Wifi - " prefix and %d is formatted, while "shown 100%" has no
        // arguments and comes out unchanged.
        assertEquals(List.of(Log.DEBUG + " Net Wifi - up 1", Log.INFO + " Ui shown 100%", Log.WARN + " Net Wifi - slow"), logged());
    }

    @Test
    public void dropsLevelsBelowTheSink() {
        TaggedLogger logger = new TaggedLogger(new AndroidLogSink(LogSink.LogLevel.WARN, null), "Any");
        logger.debug("no");
        logger.info("no");
        logger.error("failed", new IllegalStateException("boom"));
        List<String> lines = logged();
        assertEquals(1, lines.size());
        // The stack trace of the throwable follows the message after a newline, so only the start
        // of the line is compared.
        assertEquals(true, lines.get(0).startsWith(Log.ERROR + " Any failed\njava.lang.IllegalStateException: boom"));
    }
}
