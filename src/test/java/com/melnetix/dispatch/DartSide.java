package com.melnetix.dispatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import activity.BaseActivity;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plays the Dart side through the Flutter stand-in: sends a call to a channel and runs the main
 * looper until the reply comes.
 */
public final class DartSide {
    public static final String APPS = "dispatch_apps_methods";
    public static final String BRIDGE = "dispatch_android_tv_bridge_android";
    public static final String NOT_IMPLEMENTED = "notImplemented";

    public final BinaryMessenger messenger;

    public DartSide(BaseActivity activity) {
        messenger = activity.getFlutterEngine().getDartExecutor();
    }

    /** Arguments as key, value, key, value... */
    public static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    public Object call(String channel, String method, Object... keyValues) {
        Reply reply = new Reply();
        messenger.invokeMethod(channel, new MethodCall(method, args(keyValues)), reply);
        long end = System.currentTimeMillis() + 10_000;
        while (!reply.done) {
            assertTrue("no reply to " + method, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return reply.value;
    }

    static final class Reply implements MethodChannel.Result {
        volatile boolean done;
        volatile Object value;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            value = "error: " + errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            value = NOT_IMPLEMENTED;
            done = true;
        }
    }
}
