/*
 * Launches the com.example.dispatch package in place of the TV launcher by watching the remote's
 * home key and window changes. onKeyEvent turns a single home release into a delayed launch or an
 * in-app home intent, a second release within 250 ms into the recents screen, and a 500 ms hold
 * into notifications or settings. Its Timer tasks share the volatile press flags with it.
 * onAccessibilityEvent relaunches Dispatch when a known launcher window appears and runs global
 * actions the app requests through announcement events. The launcherx branch there can only match
 * after onServiceConnected has filled launcherInstalled.
 */
package com.melnetix.dispatch.services;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import kotlin.jvm.internal.Intrinsics;

import androidx.core.content.ContextCompat;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class DispatchHomeService extends AccessibilityService {
    /**
     * These flags are written and read both by onKeyEvent and by the Timer tasks it schedules,
     * which run on Timer threads, so volatile makes each write visible to the other thread.
     */
    public volatile boolean keyDown;
    public volatile boolean longPressed;
    /**
     * homePending is true between a first home release and its 250 ms task; homeRequested is set
     * by a dreamx window and makes the next launchDispatch also send back.
     */
    public volatile boolean homePending;
    public volatile boolean homeRequested;

    /**
     * Stays null until onServiceConnected runs, and a null value fails the Boolean.TRUE check in
     * onAccessibilityEvent.
     */
    public Boolean launcherInstalled;
    public Boolean launcherVisible;

    public final String broadcastAction = "com.example.dispatch.ACCESSIBILITY_BROADCAST_1";

    /**
     * Holds the timer of the latest single home press so that a second release can cancel it
     * before it fires.
     */
    public Timer homeTimer;

    /**
     * Kept so that onDestroy unregisters the same instance onCreate registered.
     */
    public BroadcastReceiver accessibilityReceiver;

    /**
     * Returns true only if some running process named com.example.dispatch has foreground
     * importance; a missing ActivityManager or a null process list counts as empty and yields
     * false.
     */
    public final boolean isDispatchForeground() {
        ActivityManager activityManager = ContextCompat.getSystemService(this, ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager == null ? null : activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            appProcesses = Collections.emptyList();
        }
        if (!(appProcesses instanceof Collection) || !appProcesses.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo it : appProcesses) {
                if (it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && Intrinsics.areEqual(it.processName, "com.example.dispatch")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which leaves flag false;
     * any other exception propagates.
     */
    public final boolean isLauncherxInstalled() {
        boolean flag = false;
        try {
            getPackageManager().getPackageInfo("com.google.android.apps.tv.launcherx", 0);
            flag = true;
        } catch (PackageManager.NameNotFoundException unused) {
        }
        return flag;
    }

    /**
     * Called from the single-press timer thread and from window events; a set homeRequested makes
     * it send back once and then clears the flag.
     */
    public final void launchDispatch() {
        Log.d("DispatchHomeService", "Launching Dispatch");
        startActivity(getPackageManager().getLeanbackLaunchIntentForPackage("com.example.dispatch"));
        if (homeRequested) {
            performGlobalAction(GLOBAL_ACTION_BACK);
            homeRequested = false;
        }
    }

    public final void openQuickSettings() {
        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
    }

    /**
     * Below API 28 this method and lockScreen do nothing, since both global actions need Android
     * 9.
     */
    public final void openPowerMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
        }
    }

    public final void lockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN);
        }
    }

    public final void disableService() {
        disableSelf();
    }

    @Override // android.accessibilityservice.AccessibilityService
    @SuppressLint("WrongConstant")
    public void onServiceConnected() {
        super.onServiceConnected();
        // Cached because onAccessibilityEvent compares it with Boolean.TRUE; events that arrive
        // before this point see null and skip the launcherx branch.
        launcherInstalled = isLauncherxInstalled();
        Log.d("DispatchHomeService", "DispatchHomeService onServiceConnected()");
    }

    @Override // android.accessibilityservice.AccessibilityService
    public boolean onKeyEvent(KeyEvent keyEvent) {
        // Runs for every key: a release that follows a seen press clears keyDown, and if the 500
        // ms task already counted a long press, the release is consumed here so it is not also
        // treated as a short home press.
        if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_UP && keyDown) {
            keyDown = false;
            if (longPressed) {
                longPressed = false;
                return true;
            }
        }
        // Keys other than home and button mode go to default handling, and any of them except left
        // and right clears homeRequested, so a later launchDispatch will not send back.
        if (!((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_HOME) || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BUTTON_MODE))) {
            // Left and right D-pad presses keep homeRequested set
            if (homeRequested && (keyEvent == null || (keyEvent.getKeyCode() != KeyEvent.KEYCODE_DPAD_LEFT && keyEvent.getKeyCode() != KeyEvent.KEYCODE_DPAD_RIGHT))) {
                homeRequested = false;
            }
            return super.onKeyEvent(keyEvent);
        }
        Log.d("DispatchHomeService", "Accessibility keyboard event: " + keyEvent);
        // Home actions are keyed on release. Example: a release at 0 ms schedules the task for 250
        // ms; a second release at 180 ms cancels it and opens recents; a release at 300 ms, after
        // the task has cleared homePending, starts a new single press.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            Timer timer = homeTimer;
            if (timer != null) {
                // Cancelling the pending single-press task means a double press never runs it.
                timer.cancel();
            }
            if (!homePending) {
                homePending = true;
                Timer newTimer = new Timer();
                homeTimer = newTimer;
                newTimer.schedule(new TimerTask() {
                    @Override // java.util.TimerTask, java.lang.Runnable
                    public void run() {
                        homePending = false;
                        // With Dispatch already in front, an intent with the custom home action is
                        // sent through the application context, which needs NEW_TASK because it is
                        // not an activity; otherwise Dispatch is launched.
                        if (isDispatchForeground()) {
                            Log.d("DispatchHomeService", "Dispatch is in foreground");
                            Intent intent = new Intent();
                            intent.setAction("RECEIVE_INTENT_DISPATCH_HOME_ACTION");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getApplication().startActivity(intent);
                            return;
                        }
                        Log.d("DispatchHomeService", "Dispatch is not in foreground");
                        launchDispatch();
                    }
                }, 250L);
            } else {
                homePending = false;
                performGlobalAction(GLOBAL_ACTION_RECENTS);
            }
        } else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            // Records the press so both the long-press task and the next release know the key is
            // held.
            keyDown = true;
            // A key still down after 500 ms counts as a long press. With launcherx installed the
            // notifications panel opens; otherwise system settings opens.
            // Each press gets its own Timer, whose thread ends once its one task has run.
            Timer pressTimer = new Timer();
            pressTimer.schedule(new TimerTask() {
                @Override // java.util.TimerTask, java.lang.Runnable
                public void run() {
                    pressTimer.cancel();
                    // If the key was released within 500 ms, keyDown is already false, so the
                    // press counts as short and longPressed is cleared.
                    if (keyDown) {
                        longPressed = true;
                        if (isLauncherxInstalled()) {
                            performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
                            return;
                        }
                        Intent intent = new Intent("android.settings.SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        return;
                    }
                    longPressed = false;
                }
            }, 500L);
        }
        // Every home or button-mode event that reaches this line returns true, so the system does
        // not handle it itself.
        return true;
    }

    @Override // android.accessibilityservice.AccessibilityService
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        Log.d("DispatchHomeService", new StringBuilder().append("Received accessibility event: ")
                .append(accessibilityEvent == null ? null : Integer.valueOf(accessibilityEvent.getEventType()))
                .append(" - ").append(accessibilityEvent).toString());
        // Only window-state changes and announcements from com.example.dispatch are acted on;
        // every other event is only logged.
        boolean windowStateChanged = accessibilityEvent != null && accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        if (windowStateChanged) {
            boolean homeActivityShown = false;
            // This branch needs launcherInstalled to be true and the launcherx home activity
            // class; a match launches Dispatch and skips the fallback below.
            if (Intrinsics.areEqual(this.launcherInstalled, Boolean.TRUE) && (Intrinsics.areEqual(accessibilityEvent.getPackageName(), "com.google.android.tvlauncher") || Intrinsics.areEqual(accessibilityEvent.getPackageName(), "com.google.android.apps.tv.launcherx"))) {
                CharSequence className = accessibilityEvent.getClassName();
                // A null class name skips this branch.
                if (className != null && className.toString().contains("com.google.android.apps.tv.launcherx.home.HomeActivity")) {
                    this.launcherVisible = true;
                    launchDispatch();
                    homeActivityShown = true;
                }
            }
            // Fallback: any tvlauncher window also launches Dispatch, including tvlauncher windows
            // that failed the class check above, while every other package marks the launcher as
            // not visible.
            if (!homeActivityShown) {
                if (!Intrinsics.areEqual(accessibilityEvent.getPackageName(), "com.google.android.tvlauncher")) {
                    this.launcherVisible = false;
                } else {
                    this.launcherVisible = true;
                    launchDispatch();
                }
            }
            // Checked after the launcher handling, so a dreamx window only affects a later
            // launchDispatch call.
            CharSequence packageName = accessibilityEvent.getPackageName();
            if (packageName != null && packageName.equals("com.google.android.apps.tv.dreamx")) {
                this.homeRequested = true;
            }
        } else if (accessibilityEvent != null && accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT
                && Intrinsics.areEqual(accessibilityEvent.getPackageName(), "com.example.dispatch")) {
            // The app announces commands as text
            String command = accessibilityEvent.getText().toString();
            // getText() is a list, so toString() wraps the text in brackets; for example, the
            // single item com.example.dispatch.global.action.sleep becomes the third string. Text
            // with several items or any other words matches nothing and is ignored.
            if (Intrinsics.areEqual(command, "[com.example.dispatch.global.action.quicksettings]")) {
                openQuickSettings();
            } else if (Intrinsics.areEqual(command, "[com.example.dispatch.global.action.powermenu]")) {
                openPowerMenu();
            } else if (Intrinsics.areEqual(command, "[com.example.dispatch.global.action.sleep]")) {
                lockScreen();
            } else if (Intrinsics.areEqual(command, "[com.example.dispatch.global.action.turnoffautostart]")) {
                disableService();
            }
        }
    }

    @Override // android.app.Service
    public void onCreate() {
        // The receiver is registered before super is called; RECEIVER_EXPORTED lets broadcasts
        // from other apps reach it.
        Log.d("DispatchHomeService", "Accessibility broadcast registered");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(broadcastAction);
        accessibilityReceiver = new AccessibilityBroadcastReceiver();
        registerReceiver(accessibilityReceiver, intentFilter, RECEIVER_EXPORTED);
        super.onCreate();
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Unregisters the instance saved in onCreate, keeping registration and removal paired over
        // the service's life.
        unregisterReceiver(accessibilityReceiver);
        super.onDestroy();
    }

    @Override // android.accessibilityservice.AccessibilityService
    public void onInterrupt() {
        Log.d("DispatchHomeService", "onInterrupt()");
    }
}
