/*
 * Declares the four package-change callbacks that AppsListener drives; each gets the package name
 * and the Flutter event sink, and either may be null.
 */
package apps

import io.flutter.plugin.common.EventChannel

/**
 * Receives one call per package change that AppsListener sees.
 */
interface AppsEventSink {
    fun onPackageInstalled(packageName: String?, eventSink: EventChannel.EventSink?)
    fun onPackageRemoved(packageName: String?, eventSink: EventChannel.EventSink?)
    fun onPackageUpdated(packageName: String?, eventSink: EventChannel.EventSink?)
    fun onPackageEnabledChanged(packageName: String?, eventSink: EventChannel.EventSink?)
}
