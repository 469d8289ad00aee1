package com.melnetix.dispatch;

import android.util.Log;

import activity.BaseActivity;

/**
 * The main activity of the application.
 */
public final class MainActivity extends BaseActivity {

    /**
     * Called when the activity is resumed.
     *
     * This method logs the thread priority and process ID, calls the super method to ensure
     * proper lifecycle management and applies a fade transition.
     */
    @Override
    public void onResume() {
        // Logs the current thread's priority and the process ID before the usual lifecycle work
        // runs.
        Log.d("DispatchActivity", "Workmanager thread priority: " + Thread.currentThread().getPriority());
        Log.d("DispatchActivity", "Workmanager thread priority: " + android.os.Process.myPid());
        super.onResume();
        // Set after super.onResume, so a system fade replaces the default animation each time the
        // activity returns to the front.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
