package com.melnetix.dispatch.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

/**
 * AccessibilityBroadcastReceiver.
 *
 * This BroadcastReceiver listens for accessibility-related broadcasts and logs a debug message when one is received.
 */
public final class AccessibilityBroadcastReceiver extends BroadcastReceiver {
    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        // Both parameters are checked for null before logging; the broadcast's action and extras
        // are never read.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        Log.d("DispatchHomeService", "Accessibility broadcast received");
    }
}
