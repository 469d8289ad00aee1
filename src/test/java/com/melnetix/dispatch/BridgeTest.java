/*
 * Drives the TV bridge method channel of MainActivity through DartSide and checks each reply
 * against state prepared in Robolectric. That state covers component enabled settings, the soft
 * keyboard, installed packages, the home role, started activities, accessibility events, settings
 * values, exit records, process importance and audio state. Each test gets a fresh activity and
 * DartSide, and arguments go in as key and value pairs.
 */
package com.melnetix.dispatch;

import static com.melnetix.dispatch.DartSide.BRIDGE;
import static com.melnetix.dispatch.DartSide.installApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.melnetix.dispatch.services.DispatchHomeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private DartSide dart;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = new DartSide(activity);
    }

    @Test
    public void togglesTheAutostartService() {
        ComponentName service = new ComponentName(app, DispatchHomeService.class);
        // Each toggle sets an explicit state for the DispatchHomeService component, which is read
        // back from the package manager.
        assertEquals(true, dart.call(BRIDGE, "disableAutostartComponent"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(service));
        assertEquals(true, dart.call(BRIDGE, "enableAutostartComponent"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(service));
    }

    @Test
    public void showsTheKeyboardForTheFocusedView() {
        EditText field = new EditText(activity);
        activity.setContentView(field);
        // The keyboard call acts on the view that holds focus, so the field must be focused first.
        field.requestFocus();
        dart.call(BRIDGE, "showKeyboard");
        assertTrue(shadowOf(activity.getSystemService(InputMethodManager.class)).isSoftInputVisible());
    }

    @Test
    public void reportsEnabledPackagesAndTheDefaultLauncher() {
        installApp("com.google.android.tvlauncher");
        installApp("com.google.android.leanbacklauncher");
        // tvlauncher is installed and enabled, and leanbacklauncher is installed but disabled.
        // They give true and false, while the third launcher check finds no installed package and
        // gives null, as isAppEnabled does for a missing package.
        app.getPackageManager().setApplicationEnabledSetting("com.google.android.leanbacklauncher", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        assertEquals(true, dart.call(BRIDGE, "isAppEnabled", "packageName", "com.google.android.tvlauncher"));
        assertNull(dart.call(BRIDGE, "isAppEnabled", "packageName", "com.example.missing"));
        assertEquals(true, dart.call(BRIDGE, "isAndroidTVLauncherEnabled"));
        assertEquals(false, dart.call(BRIDGE, "isLegacyAndroidTVLauncherEnabled"));
        assertNull(dart.call(BRIDGE, "isGoogleTVLauncherEnabled"));
        assertEquals(true, dart.call(BRIDGE, "isDispatchDefaultLauncher"));
    }

    @Test
    public void asksForTheHomeRoleWhenNotHeld() {
        RoleManager roles = activity.getSystemService(RoleManager.class);
        // With the home role available but not held, the dialog call starts the role request for a
        // result with request code 1234; once the role is held it starts nothing.
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_HOME);
        dart.call(BRIDGE, "openDefaultLauncherDialog");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
        assertEquals(1234, request.requestCode);

        shadowOf(roles).addHeldRole(RoleManager.ROLE_HOME);
        dart.call(BRIDGE, "openDefaultLauncherDialog");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void launchesTheAssistantAndAnnouncesActions() {
        dart.call(BRIDGE, "launchVoiceAssistant");
        // The assistant is started from the activity as a plain ACTION_VOICE_COMMAND intent.
        assertEquals(Intent.ACTION_VOICE_COMMAND, shadowOf(activity).getNextStartedActivity().getAction());

        AccessibilityManager manager = app.getSystemService(AccessibilityManager.class);
        // The reply is false both before and after accessibility is enabled. The effect is checked
        // through the first sent event, which the service turns into the quick settings action.
        assertEquals(false, dart.call(BRIDGE, "sendAccessibilityEvent", "event", "com.example.dispatch.global.action.quicksettings"));
        shadowOf(manager).setEnabled(true);
        assertEquals(false, dart.call(BRIDGE, "sendAccessibilityEvent", "event", "com.example.dispatch.global.action.quicksettings"));
        DispatchHomeService service = Robolectric.setupService(DispatchHomeService.class);
        service.onAccessibilityEvent(shadowOf(manager).getSentAccessibilityEvents().get(0));
        assertEquals(List.of(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void readsSettingsAndTheLastExitReason() {
        // Both settings are unset and there is no exit record yet, so the first two give false and
        // the exit info gives null.
        assertEquals(false, dart.call(BRIDGE, "isDeveloperOptionsEnabled"));
        assertEquals(false, dart.call(BRIDGE, "isSingleActivityMode"));
        assertNull(dart.call(BRIDGE, "getApplicationExitInfo"));
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 1);
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(app.getPackageName(), 42, ApplicationExitInfo.REASON_LOW_MEMORY, 0);
        assertEquals(true, dart.call(BRIDGE, "isDeveloperOptionsEnabled"));
        assertEquals(true, dart.call(BRIDGE, "isSingleActivityMode"));
        // The channel replies with the reason code of the recorded exit itself.
        assertEquals(ApplicationExitInfo.REASON_LOW_MEMORY, dart.call(BRIDGE, "getApplicationExitInfo"));
    }

    @Test
    public void foregroundDecidesAudioAndClosing() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // The process list holds one entry named after this package, and its importance decides
        // whether the app counts as in the foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        shadowOf(app.getSystemService(AudioManager.class)).setIsMusicActive(true);
        assertEquals(true, dart.call(BRIDGE, "playSoundEffect", "fxID", AudioManager.FX_KEY_CLICK));
        assertEquals(false, dart.call(BRIDGE, "isDispatchInForeground"));
        // While the app is cached, music playing counts as audio playing.
        assertEquals(true, dart.call(BRIDGE, "isAudioPlaying"));

        // The same object is changed in place, so the later replies show the bridge reading the
        // process list again on each call.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        assertEquals(true, dart.call(BRIDGE, "isDispatchInForeground"));
        // In the foreground, isAudioPlaying is false by default and true again when
        // excludeWhenAppIsInForeground is false, so the exclusion is on unless turned off.
        assertEquals(false, dart.call(BRIDGE, "isAudioPlaying"));
        assertEquals(true, dart.call(BRIDGE, "isAudioPlaying", "excludeWhenAppIsInForeground", false));
        // Refused while the app is in front: the activity stays.
        assertEquals(true, dart.call(BRIDGE, "killDispatchUI"));
        assertFalse(activity.isFinishing());
    }
}
