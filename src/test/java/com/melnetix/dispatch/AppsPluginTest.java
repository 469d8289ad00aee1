/*
 * Exercises the apps method channel and the package event stream of MainActivity end to end. Each
 * test sends calls through DartSide and checks the reply together with what Robolectric recorded:
 * started activities, sent accessibility events and written files. Setup installs three packages
 * before the activity is built, one for each kind of launcher entry and one with none, so every
 * test starts from the same set. The app's own package is also present and shows up in listings.
 */
package com.melnetix.dispatch;

import static com.melnetix.dispatch.DartSide.APPS;
import static com.melnetix.dispatch.DartSide.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.melnetix.dispatch.services.DispatchHomeService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppsPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private DartSide dart;

    @Before
    public void start() {
        // com.example.hidden gets an activity but no MAIN filter, so it counts as installed but
        // not launchable.
        installApp("com.example.tv", Intent.CATEGORY_LEANBACK_LAUNCHER);
        installApp("com.example.phone", Intent.CATEGORY_LAUNCHER);
        installApp("com.example.hidden");
        dart = new DartSide(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test
    public void listsOneMapPerLaunchablePackage() {
        // getApps replies with a list of maps; its order is not relied on, so the names are sorted
        // before comparing.
        List<?> apps = (List<?>) dart.call(APPS, "getApps");
        List<Object> names = new ArrayList<>();
        for (Object app : apps) {
            names.add(((Map<?, ?>) app).get("package_name"));
        }
        // The app itself has both a LAUNCHER and a LEANBACK_LAUNCHER entry, and is listed once.
        assertEquals(List.of("com.example.dispatch", "com.example.phone", "com.example.tv"), names.stream().sorted().toList());

        // The label checked is the nonLocalizedLabel that installApp set. containsAll proves only
        // that the other keys exist, not what their values are.
        Map<?, ?> tv = (Map<?, ?>) dart.call(APPS, "getApp", "package_name", "com.example.tv");
        assertEquals("Label of com.example.tv", tv.get("name").toString());
        assertEquals(true, tv.get("is_enabled"));
        assertTrue(tv.keySet().containsAll(List.of("version_name", "category", "hasIcon", "icon_has_transparency", "hasBanner")));
        // A package with no launcher entry gives null from getApp while isAppInstalled still
        // reports it; only a package never installed gives false.
        assertNull(dart.call(APPS, "getApp", "package_name", "com.example.hidden"));
        assertEquals(true, dart.call(APPS, "isAppInstalled", "package_name", "com.example.hidden"));
        assertEquals(false, dart.call(APPS, "isAppInstalled", "package_name", "com.example.missing"));
        // An unknown method name ends in DartSide's notImplemented callback.
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.call(APPS, "noSuchMethod"));
    }

    @Test
    public void launchesLeanbackThenLaunchIntent() {
        assertEquals(true, dart.call(APPS, "launchApp", "package_name", "com.example.tv", "top", 10, "left", 20));
        // The TV package has only a LEANBACK_LAUNCHER entry and the phone package only a LAUNCHER
        // one, so the two launches cover both lookups.
        assertEquals(new ComponentName("com.example.tv", "com.example.tv.Main"), shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(true, dart.call(APPS, "launchApp", "package_name", "com.example.phone"));
        assertEquals(new ComponentName("com.example.phone", "com.example.phone.Main"), shadowOf(app).getNextStartedActivity().getComponent());
        // A blank package name replies false and starts nothing, which the null next activity
        // confirms.
        assertEquals(false, dart.call(APPS, "launchApp", "package_name", " "));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startsUninstallAppInfoAndAccessibilitySettings() {
        // Uninstall and app info both carry the package as a package: URI in the intent data,
        // which assertStarted compares.
        assertEquals(true, dart.call(APPS, "uninstallApp", "package_name", "com.example.tv"));
        assertStarted(Intent.ACTION_DELETE, "package:com.example.tv");
        assertEquals(true, dart.call(APPS, "showAppInfo", "package_name", "com.example.tv"));
        assertStarted("android.settings.APPLICATION_DETAILS_SETTINGS", "package:com.example.tv");
        // The settings screen takes the bare action; the call fails where nothing resolves.
        installApp("com.android.settings");
        IntentFilter filter = new IntentFilter("android.settings.ACCESSIBILITY_SETTINGS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.settings", "com.android.settings.Main"), filter);
        // With checking on, an unresolved intent makes startActivity throw
        // ActivityNotFoundException. The DEFAULT category is on the filter because implicit
        // activity starts require it.
        shadowOf(app).checkActivities(true);
        // On success this method replies null, not a boolean.
        assertNull(dart.call(APPS, "openAccessibilitySettings"));
        assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * Takes the next recorded start, so checks must run in the same order as the starts they
     * verify.
     */
    private void assertStarted(String action, String data) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(Uri.parse(data), intent.getData());
    }

    @Test
    public void checksEnabledAccessibilityServices() throws Exception {
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = app.getPackageName();
        resolveInfo.serviceInfo.name = DispatchHomeService.class.getName();
        // Only this one service is enabled, so the class name of DispatchHomeService gives true
        // and any other name gives false.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo(resolveInfo, app);
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(List.of(info));

        assertEquals(true, dart.call(APPS, "checkAccessibilityService", "service_name", DispatchHomeService.class.getName()));
        assertEquals(false, dart.call(APPS, "checkAccessibilityService", "service_name", "other.Service"));
    }

    @Test
    public void sleepAnnouncementLocksTheScreen() {
        AccessibilityManager manager = app.getSystemService(AccessibilityManager.class);
        // The reply is false both with accessibility off and with it on. The test instead takes
        // the first sent event to a running DispatchHomeService and expects a lock-screen global
        // action.
        assertEquals(false, dart.call(APPS, "sendKeyEvent"));
        shadowOf(manager).setEnabled(true);
        assertEquals(false, dart.call(APPS, "sendKeyEvent"));

        AccessibilityEvent sent = shadowOf(manager).getSentAccessibilityEvents().get(0);
        DispatchHomeService service = Robolectric.setupService(DispatchHomeService.class);
        service.onAccessibilityEvent(sent);
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).getGlobalActionsPerformed());
    }

    /**
     * NATIVE graphics mode gives real bitmap pixels and real PNG encoding and decoding, which the
     * size and colour checks need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void trimsTheTransparentBorder() throws Exception {
        // A new ARGB_8888 bitmap starts fully transparent, so the red block at x 2..5 and y 5..7
        // is the only content, and trimming should leave 4 by 3.
        Bitmap image = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        for (int x = 2; x < 6; x++) {
            for (int y = 5; y < 8; y++) {
                image.setPixel(x, y, Color.RED);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        File file = folder.newFile("trimmed.png");

        // The result is read back from file_path, so the check covers decoding, trimming and
        // writing together.
        assertEquals(true, dart.call(APPS, "trimImage", "file_path", file.getPath(), "data", png.toByteArray()));
        byte[] written = Files.readAllBytes(file.toPath());
        Bitmap trimmed = BitmapFactory.decodeByteArray(written, 0, written.length);
        assertEquals(4, trimmed.getWidth());
        assertEquals(3, trimmed.getHeight());
        // The top-left pixel of the result is the block's top-left, so no transparent margin
        // remains.
        assertEquals(Color.RED, trimmed.getPixel(0, 0));

        // A missing file_path, missing data, or bytes that do not decode as an image all make
        // trimImage reply false.
        assertEquals(false, dart.call(APPS, "trimImage", "file_path", file.getPath()));
        assertEquals(false, dart.call(APPS, "trimImage", "data", png.toByteArray()));
        assertEquals(false, dart.call(APPS, "trimImage", "file_path", file.getPath(), "data", new byte[] {1, 2, 3}));
    }

    @Test
    public void putsOneEventPerPackageChange() {
        List<Map<?, ?>> events = new ArrayList<>();
        // Events are collected only while this listener is attached; each one is a map with
        // package_name and event_type.
        dart.messenger.listen("dispatch_apps_events", null, event -> events.add((Map<?, ?>) event));

        installApp("com.example.new", Intent.CATEGORY_LAUNCHER);
        broadcast(Intent.ACTION_PACKAGE_ADDED, false);
        // Of this removal, addition and replacement, all flagged as replacing, the expected list
        // holds a single updated event.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, true);
        broadcast(Intent.ACTION_PACKAGE_ADDED, true);
        broadcast(Intent.ACTION_PACKAGE_REPLACED, true);
        // For CHANGED, the event type follows the package's enabled setting at broadcast time,
        // giving disabled and then enabled.
        app.getPackageManager().setApplicationEnabledSetting("com.example.new", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        broadcast(Intent.ACTION_PACKAGE_CHANGED, false);
        app.getPackageManager().setApplicationEnabledSetting("com.example.new", PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        broadcast(Intent.ACTION_PACKAGE_CHANGED, false);
        shadowOf(app.getPackageManager()).deletePackage("com.example.new");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, false);

        List<Object> types = new ArrayList<>();
        for (Map<?, ?> event : events) {
            assertEquals("com.example.new", event.get("package_name"));
            types.add(event.get("event_type"));
        }
        assertEquals(List.of("installed", "updated", "disabled", "enabled", "uninstalled"), types);

        // After cancel, another broadcast must add nothing, so the count stays at the five events
        // above.
        dart.messenger.cancel("dispatch_apps_events", null);
        broadcast(Intent.ACTION_PACKAGE_ADDED, false);
        assertEquals(5, events.size());
    }

    private void broadcast(String action, boolean replacing) {
        // The package:com.example.new URI supplies the package name. Idling the main looper
        // delivers the broadcast before the helper returns.
        app.sendBroadcast(new Intent(action, Uri.fromParts("package", "com.example.new", null)).putExtra(Intent.EXTRA_REPLACING, replacing));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
