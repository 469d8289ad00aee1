/*
 * Contract for log destinations: a sink receives level, tag, message and a millisecond timestamp,
 * and reports its minimum level, which callers compare by enum order.
 */
package app.log;

public interface LogSink {

    void log(LogLevel level, String tag, String message, long now);

    LogLevel getLevel();

    enum LogLevel {
        DEBUG,
        INFO,
        WARN,
        ERROR,
        NONE;

        public static LogLevel[] allLevels() {
            return new LogLevel[]{DEBUG, INFO, WARN, ERROR, NONE};
        }
    }
}
