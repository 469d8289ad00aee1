// Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served by any registry here).
// It carries channel handlers and calls inside the process, decoded: no codec, no Dart VM.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A concrete class here, whereas Flutter's BinaryMessenger is an interface that passes encoded
 * byte messages.
 */
public class BinaryMessenger {
    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    /** Plays the Dart side: sends a call to a channel, the reply arrives on result. */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(call, result);
        } catch (RuntimeException e) {
            // As Flutter does, a handler that throws answers with an error.
            result.error("error", e.getMessage(), null);
        }
    }

    /** Plays the Dart side: listens on an event channel; events arrive on sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        streamHandlers.get(channel).onListen(arguments, sink);
    }

    public void cancel(String channel, Object arguments) {
        streamHandlers.get(channel).onCancel(arguments);
    }
}
