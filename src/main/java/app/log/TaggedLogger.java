/*
 * Binds a sink to one tag and an optional prefix. It formats messages with String.format when
 * arguments are given, appends stack traces, and stamps each entry with the current wall-clock
 * time before handing it to the sink.
 */
package app.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class TaggedLogger {
    public final LogSink sink;
    public final String tag;
    public final String prefix;

    public TaggedLogger(LogSink sink, String tag) {
        this(sink, tag, null);
    }

    public TaggedLogger(LogSink sink, String tag, String prefix) {
        this.sink = sink;
        this.tag = tag;
        this.prefix = prefix;
    }

    public static String stackTraceOf(Throwable throwable) {
        StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public void debug(String message, Throwable throwable, Object... args) {
        // Avoid preparing the content in case the sink removes the content.
        if (isDebugEnabled()) {
            message = formatMessage(message, args);
            if (throwable != null) {
                message += "\n" + stackTraceOf(throwable);
            }
            sink.log(LogSink.LogLevel.DEBUG, tag, message, now());
        }
    }

    public void debug(String format, Object... args) {
        debug(format, null, args);
    }

    /**
     * The throwable must be non-null, since its stack trace is always appended.
     */
    public void error(String message, Throwable throwable) {
        message = formatMessage(message);
        message += "\n" + stackTraceOf(throwable);
        sink.log(LogSink.LogLevel.ERROR, tag, message, now());
    }

    public void info(String message) {
        sink.log(LogSink.LogLevel.INFO, tag, formatMessage(message), now());
    }

    /**
     * True only when the sink's level is DEBUG, the lowest one; the sink's tag filter can still
     * drop the message afterwards.
     */
    public boolean isDebugEnabled() {
        return sink.getLevel().ordinal() <= LogSink.LogLevel.DEBUG.ordinal();
    }

    public final long now() {
        return System.currentTimeMillis();
    }

    public final String formatMessage(String message, Object... args) {
        // Formatting runs only when there are arguments, so a message with a literal percent sign
        // and no arguments passes through unchanged. Example: prefix "net" and message "up" give
        // "net - up".
        if (args.length > 0) {
            message = String.format(message, args);
        }
        if (prefix != null) {
            message = prefix + " - " + message;
        }
        return message;
    }

    public void warn(String message) {
        warn(message, null);
    }

    public void warn(String message, Throwable throwable) {
        message = formatMessage(message);
        if (throwable != null) {
            message += "\n" + stackTraceOf(throwable);
        }
        sink.log(LogSink.LogLevel.WARN, tag, message, now());
    }

}
