package com.melnetix.dispatch.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

/**
 * BootService.
 *
 * This BroadcastReceiver listens for the BOOT_COMPLETED action and starts the leanback launch activity of the application.
 */
public final class BootService extends BroadcastReceiver {
    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("BootService", "BootService received boot intent");
        // The null-safe comparison ignores a null intent or null action; only the boot-completed
        // action goes on to launch.
        if (Intrinsics.areEqual(intent == null ? null : intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            Log.d("BootService", "BootService launching Dispatch");
            PackageManager packageManager = null;
            if (context != null) {
                packageManager = context.getPackageManager();
            }
            // Null when the context is null or the package has no leanback launch entry.
            Intent launchIntent = packageManager == null ? null : packageManager.getLeanbackLaunchIntentForPackage("com.example.dispatch");
            if (context != null) {
                context.startActivity(launchIntent);
            }
        }
    }
}
