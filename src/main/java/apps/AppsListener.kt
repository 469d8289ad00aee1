/*
 * Registers one broadcast receiver for added, removed, replaced and changed package broadcasts and
 * forwards each one to the AppsEventSink given at construction, along with the event sink captured
 * by startListening. The receiver is kept in a field so stopListening can unregister it, and the
 * field holds only the latest receiver, so each startListening should be paired with one
 * stopListening.
 */
package apps

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.EventChannel

/**
 * Turns the system's package broadcasts into AppsEventSink calls. An update arrives as a removal
 * and an addition that both carry EXTRA_REPLACING, then a replacement: only the replacement is
 * reported, as one update.
 */
class AppsListener(private val sink: AppsEventSink) {
    private var receiver: BroadcastReceiver? = null

    fun startListening(context: Context, eventSink: EventChannel.EventSink?) {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            addAction(Intent.ACTION_PACKAGE_REPLACED)
            addAction(Intent.ACTION_PACKAGE_CHANGED)
            // Package broadcasts carry a package: URI, and a filter with actions but no data
            // scheme does not match intents that have data, so without this scheme none of them
            // would arrive.
            addDataScheme("package")
        }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // For a package:com.example.app URI the scheme-specific part is com.example.app;
                // an intent without data gives null, which is passed on as is.
                val packageName = intent.data?.schemeSpecificPart
                val replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
                when (intent.action) {
                    Intent.ACTION_PACKAGE_ADDED -> if (!replacing) sink.onPackageInstalled(packageName, eventSink)
                    Intent.ACTION_PACKAGE_REMOVED -> if (!replacing) sink.onPackageRemoved(packageName, eventSink)
                    Intent.ACTION_PACKAGE_REPLACED -> sink.onPackageUpdated(packageName, eventSink)
                    Intent.ACTION_PACKAGE_CHANGED -> sink.onPackageEnabledChanged(packageName, eventSink)
                }
            }
        }
        this.receiver = receiver
        // RECEIVER_EXPORTED lets package broadcasts sent by the system, from outside this app,
        // reach a receiver registered at runtime.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
    }

    fun stopListening(context: Context) {
        // Does nothing if startListening never ran or stop was already called, since the field is
        // null then.
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }
}
