/*
 * call builds a MethodCall from key and value pairs through args and returns whatever Reply
 * captured: a result, an error text or NOT_IMPLEMENTED. Tests can therefore compare every outcome
 * with assertEquals. Tests use installApp and messenger directly to shape the package manager and
 * to listen on event channels.
 */
package com.melnetix.dispatch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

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
    /**
     * Channel names passed to call; they must match the names that the plug-ins register on the
     * engine.
     */
    public static final String APPS = "dispatch_apps_methods";
    public static final String BRIDGE = "dispatch_android_tv_bridge_android";
    /**
     * Returned by call when the handler reports notImplemented, so tests can compare it like any
     * other reply.
     */
    public static final String NOT_IMPLEMENTED = "notImplemented";

    public final BinaryMessenger messenger;

    public DartSide(BaseActivity activity) {
        // Taken from the activity's engine, so the activity must already be set up; calls reach
        // the handlers that this engine registered.
        messenger = activity.getFlutterEngine().getDartExecutor();
    }

    /** Installs a package in Robolectric's package manager, with a MAIN activity in each category. */
    public static void installApp(String packageName, String... categories) {
        // installPackage alone leaves the package without activities; the Main component and
        // filters added below are what launcher queries find.
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Tests compare app names against this exact "Label of " text.
        info.applicationInfo.nonLocalizedLabel = "Label of " + packageName;
        packageManager.installPackage(info);
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(component);
        // With no categories the package gets an activity but no MAIN filter, so it is installed
        // but not launchable.
        for (String category : categories) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(category);
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }

    /** Arguments as key, value, key, value... */
    public static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Pairs are read two at a time. An odd count throws ArrayIndexOutOfBoundsException on the
        // last key, a non-String key throws ClassCastException, and a repeated key replaces the
        // earlier value.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    public Object call(String channel, String method, Object... keyValues) {
        Reply reply = new Reply();
        messenger.invokeMethod(channel, new MethodCall(method, args(keyValues)), reply);
        // The deadline is ten seconds of wall time. Each pass idles the main looper so posted
        // replies run, and yields so work on other threads can finish.
        long end = System.currentTimeMillis() + 10_000;
        while (!reply.done) {
            assertTrue("no reply to " + method, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return reply.value;
    }

    static final class Reply implements MethodChannel.Result {
        /**
         * Volatile because a reply may be written from another thread while call polls these
         * fields.
         */
        volatile boolean done;
        volatile Object value;

        /**
         * A reply from another thread is swapped for a marker string, so the test's comparison
         * fails instead of passing.
         */
        @Override
        public void success(Object result) {
            // Flutter takes replies on the main thread only.
            value = Looper.myLooper() == Looper.getMainLooper() ? result : "reply off the main thread";
            // Set after value, so a poller that sees done also sees the value.
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Errors become an "error: " string holding the message, so a failing test shows the
            // text in its assertEquals output.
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
