/*
 * Tests the app's entry points outside the Flutter UI: the boot broadcast, and
 * DispatchHomeService's handling of home key presses, window changes, announcements and its own
 * broadcast. Setup registers one process for the app with CACHED importance, so the app counts as
 * in the background until a test raises it, and it creates the service without binding it. Presses
 * are told apart by how long they are held and by the wait after release, so several tests sleep
 * on real time between key events.
 */
package com.melnetix.dispatch;

import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_POWER_DIALOG;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS;
import static android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_RECENTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import com.melnetix.dispatch.services.DispatchHomeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {
    private static final ComponentName MAIN = new ComponentName("com.example.dispatch", MainActivity.class.getName());
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A single object whose importance the tests change in place; it decides whether a home press
     * starts MainActivity or sends the home action.
     */
    private final ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
    private ServiceController<DispatchHomeService> controller;
    private DispatchHomeService service;

    @Before
    public void start() {
        process.processName = "com.example.dispatch";
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        controller = Robolectric.buildService(DispatchHomeService.class).create();
        service = controller.get();
    }

    private Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Starts may come from the application context or from the service itself, so both are
        // checked; idling first runs any work that was posted.
        return intent != null ? intent : shadowOf(service).getNextStartedActivity();
    }

    private boolean key(int action, int code) {
        return service.onKeyEvent(new KeyEvent(action, code));
    }

    private void homePress(long holdMillis) throws InterruptedException {
        // Both halves of a home press are consumed, which the assertTrue on each confirms.
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        // The hold between down and up sets the kind of press: 0 is a short press and 900 ms a
        // long one in these tests.
        Thread.sleep(holdMillis);
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HOME));
    }

    private void window(String packageName, String className) {
        AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        service.onAccessibilityEvent(event);
    }

    @Test
    public void bootStartsTheLeanbackActivity() {
        // BOOT_COMPLETED starts MainActivity, while LOCKED_BOOT_COMPLETED starts nothing.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MAIN, nextStarted().getComponent());
        app.sendBroadcast(new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
        assertNull(nextStarted());
    }

    @Test
    public void homePressStartsTheAppOrSendsItTheHomeAction() throws Exception {
        homePress(0);
        // After a short press the start comes only after a wait, which leaves room for a second
        // press; 600 ms is long enough here.
        Thread.sleep(600);
        assertEquals(MAIN, nextStarted().getComponent());

        // With the app in the foreground, a short press sends it an intent with the home action
        // instead of starting MainActivity again.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        homePress(0);
        Thread.sleep(600);
        assertEquals("RECEIVE_INTENT_DISPATCH_HOME_ACTION", nextStarted().getAction());
        // Keys other than home are not consumed.
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    }

    @Test
    public void doublePressOpensRecents() throws Exception {
        homePress(0);
        // A BUTTON_MODE press during the wait after a home press counts as the second press and
        // opens recents instead of starting the app.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_MODE);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_MODE);
        Thread.sleep(600);
        assertEquals(List.of(GLOBAL_ACTION_RECENTS), shadowOf(service).getGlobalActionsPerformed());
        assertNull(nextStarted());
    }

    @Test
    public void longPressOpensSettingsOrNotifications() throws Exception {
        // A long hold has opened settings by the time the press ends, and the later wait starts
        // nothing more.
        homePress(900);
        assertEquals("android.settings.SETTINGS", nextStarted().getAction());
        Thread.sleep(600);
        assertNull(nextStarted());

        // Once the launcherx package is installed, a long hold performs the notifications global
        // action instead.
        DartSide.installApp("com.google.android.apps.tv.launcherx");
        homePress(900);
        assertEquals(List.of(GLOBAL_ACTION_NOTIFICATIONS), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void launcherWindowsStartTheApp() {
        // A tvlauncher window starts MainActivity, but a launcherx home window does not while that
        // package is absent.
        window("com.google.android.tvlauncher", "Any");
        assertEquals(MAIN, nextStarted().getComponent());
        window("com.google.android.apps.tv.launcherx", "com.google.android.apps.tv.launcherx.home.HomeActivity");
        assertNull(nextStarted());

        DartSide.installApp("com.google.android.apps.tv.launcherx");
        // onServiceConnected runs again after the install, and only then does the launcherx home
        // window start the app.
        service.onServiceConnected();
        window("com.google.android.apps.tv.launcherx", "com.google.android.apps.tv.launcherx.home.HomeActivity");
        assertEquals(MAIN, nextStarted().getComponent());
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());

        // A dream window followed by a launcher window adds a back global action besides the
        // start.
        window("com.google.android.apps.tv.dreamx", "Dream");
        window("com.google.android.tvlauncher", "Any");
        assertEquals(MAIN, nextStarted().getComponent());
        assertEquals(List.of(GLOBAL_ACTION_BACK), shadowOf(service).getGlobalActionsPerformed());
    }

    @Test
    public void announcementsRunGlobalActions() {
        // Each announcement carries the app's package and an action text; three of them map to
        // global actions, and turnoffautostart adds none.
        for (String command : new String[] {"quicksettings", "powermenu", "sleep", "turnoffautostart"}) {
            AccessibilityEvent event = new AccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.setPackageName("com.example.dispatch");
            event.getText().add("com.example.dispatch.global.action." + command);
            service.onAccessibilityEvent(event);
        }
        assertEquals(List.of(GLOBAL_ACTION_QUICK_SETTINGS, GLOBAL_ACTION_POWER_DIALOG, GLOBAL_ACTION_LOCK_SCREEN),
                shadowOf(service).getGlobalActionsPerformed());
    }

    private long receivedLogs() {
        // Sends the broadcast action that the service registered and counts the log lines its
        // receiver wrote.
        app.sendBroadcast(new Intent(service.broadcastAction));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag("DispatchHomeService").stream().filter(log -> log.msg.equals("Accessibility broadcast received")).count();
    }

    @Test
    public void receiverLivesWithTheService() {
        // The count stays at 1 after destroy, which shows the receiver is unregistered together
        // with the service.
        assertEquals(1, receivedLogs());
        controller.destroy();
        assertEquals(1, receivedLogs());
    }
}
