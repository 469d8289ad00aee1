/*
 * Sends each message that passes BaseLogSink's level and tag filter to Android's Log at the
 * matching priority. The message text is passed through unchanged and the timestamp argument is
 * ignored, since Logcat records time and priority itself.
 */
package app.log;

import android.util.Log;

import java.util.List;

public class AndroidLogSink extends BaseLogSink {

    public AndroidLogSink(LogLevel level, List<String> tags) {
        super(level, tags);
    }

    @Override
    public String format(LogLevel level, String tag, String message, long now) {
        return message;
    }

    @Override
    public void logDebug(String tag, String formattedMessage) {
        Log.d(tag, formattedMessage);
    }

    @Override
    public void logError(String tag, String formattedMessage) {
        Log.e(tag, formattedMessage);
    }

    @Override
    public void logInfo(String tag, String formattedMessage) {
        Log.i(tag, formattedMessage);
    }

    @Override
    public void logWarn(String tag, String formattedMessage) {
        Log.w(tag, formattedMessage);
    }
}
