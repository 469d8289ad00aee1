/*
 * Filters log calls by a minimum level and, for debug messages, by an allowed tag set, then
 * formats and dispatches them. In log, isLoggable decides, format builds the text, and the switch
 * picks one of the four per-level hooks. Subclasses must override format and the hooks, since the
 * base versions throw.
 */
package app.log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseLogSink implements LogSink {
    /**
     * Null means no tag filtering; otherwise the constructor copies the list into a set, so later
     * changes to that list do not affect filtering.
     */
    public final Set<String> tags;
    public final LogLevel level;

    public BaseLogSink(LogLevel level, List<String> tags) {
        if (tags != null) {
            this.tags = new HashSet<>(tags);
        } else {
            this.tags = null;
        }
        this.level = level;
    }

    @Override
    public void log(LogLevel level, String tag, String message, long now) {
        if (!isLoggable(level, tag)) {
            return;
        }
        String formattedMessage = format(level, tag, message, now);
        switch (level) {
            case ERROR:
                logError(tag, formattedMessage);
                break;
            case WARN:
                logWarn(tag, formattedMessage);
                break;
            case INFO:
                logInfo(tag, formattedMessage);
                break;
            case DEBUG:
                logDebug(tag, formattedMessage);
                break;
            default:
                // A NONE message always passes isLoggable and ends here with an exception.
                throw new RuntimeException("Should not reach here!");
        }
    }

    @Override
    public LogLevel getLevel() {
        return level;
    }

    public boolean isLoggable(LogLevel targetLevel, String tag) {
        // Example: a sink at WARN drops DEBUG (0) and INFO (1) and keeps WARN (2) and ERROR (3); a
        // sink at NONE drops every real level.
        if (targetLevel.ordinal() < level.ordinal()) {
            return false;
        }
        if (tags != null && targetLevel.ordinal() <= LogLevel.DEBUG.ordinal()) {
            // Debug or lower.
            return tags.contains(tag);
        }
        return true;
    }

    public String format(LogLevel level, String tag, String message, long now) {
        throw null;
    }

    public void logDebug(String tag, String formattedMessage) {
        throw null;
    }

    public void logError(String tag, String formattedMessage) {
        throw null;
    }

    public void logInfo(String tag, String formattedMessage) {
        throw null;
    }

    public void logWarn(String tag, String formattedMessage) {
        throw null;
    }


}
