/*
 * Connects a Flutter app to Android's package manager, settings screens and accessibility
 * framework through one method channel and one event channel. onAttachedToEngine must run first,
 * because it sets the shared application context and registers both channels, and every handler
 * reads that context. onMethodCall sends each call by name to a helper that queries launchable
 * apps, starts a system activity or rewrites an image file. When the Dart side listens on the
 * event channel, an AppsListener is created with this plugin as its sink. Its package callbacks
 * turn each change into an app-info map tagged with an event type.
 */
package app.icons

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.lang.ref.WeakReference

import apps.AppsEventSink
import apps.AppsListener

class DispatchAppsPlugin : FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, AppsEventSink {
    lateinit var eventChannel: EventChannel
    /**
     * Holds the application context set in onAttachedToEngine. Reading it, or any other lateinit
     * field here, before that call throws.
     */
    lateinit var context: Context
    lateinit var channel: MethodChannel
    /**
     * Assigned only in onListen. onCancel therefore assumes a listen has already happened, while
     * onDetachedFromEngine checks isInitialized first.
     */
    lateinit var appsListener: AppsListener
    private val tag = "DispatchAppsPlugin"
    /**
     * The weak reference does not keep the activity alive. It is empty before attachment and after
     * either detach callback, and then launchApp gets a null root view.
     */
    private var activityRef = WeakReference<Activity>(null)
    private val sleepKeyCode = 129

    /**
     * Matches on the service class name alone, not on its package. A null name returns false
     * without any query. The number passed to getEnabledAccessibilityServiceList filters the
     * enabled services by feedback type, so a service enabled with another feedback type is not
     * found.
     */
    fun isAccessibilityServiceEnabled(serviceName: String?): Boolean {
        if (serviceName == null) {
            return false
        }
        val accessibilityManager = context.getSystemService("accessibility") as AccessibilityManager
        val enabledAccessibilityServiceList = accessibilityManager.getEnabledAccessibilityServiceList(2)
        Log.d("DispatchApps", "looking for service: $serviceName")
        Log.d("DispatchApps", "all enabled services: $enabledAccessibilityServiceList")
        for (accessibilityServiceInfo in enabledAccessibilityServiceList) {
            Log.d("DispatchApps", "all services: $accessibilityServiceInfo")
            val serviceInfo: ServiceInfo = accessibilityServiceInfo.resolveInfo.serviceInfo
            Log.d("DispatchApps", "service enabled info: " + serviceInfo.name)
            if (serviceInfo.name == serviceName) {
                return true
            }
        }
        return false
    }

    fun getActivity(): Activity? {
        return activityRef.get()
    }

    /**
     * Builds the same launcher plus leanback list as getInstalledApps and picks the entry for
     * packageName, so a package with no launchable activity yields null. distinctBy keeps the
     * first entry per package and launcher activities come first, so the launcher activity wins
     * when a package has both.
     */
    fun getAppInfo(packageName: String, detailed: Boolean): Map<String, Any>? {
        try {
            val packageManager: PackageManager = context.packageManager
            val launcherActivities = packageManager.queryIntentActivities(
                Intent("android.intent.action.MAIN", null).addCategory("android.intent.category.LAUNCHER"), 0
            ).map { it.activityInfo }
            val leanbackActivities = packageManager.queryIntentActivities(
                Intent("android.intent.action.MAIN", null).addCategory("android.intent.category.LEANBACK_LAUNCHER"), 0
            ).map { it.activityInfo }
            val activityInfo: ActivityInfo? = (launcherActivities + leanbackActivities)
                .distinctBy { it.packageName }
                .firstOrNull { it.packageName == packageName }
            if (activityInfo != null) {
                return AppsUtil.helper.toMap(context, packageManager, activityInfo, detailed)
            }
            return null
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return null
    }

    /**
     * Lists each package once. For a package with launcher activity A and leanback activity B, the
     * joined list is [A, B] and distinctBy keeps A. The maps are built with detailed = false,
     * unlike the getApp call.
     */
    fun getInstalledApps(): List<Map<String, Any>> {
        val packageManager = context.packageManager
        val launcherActivities = packageManager.queryIntentActivities(
            Intent("android.intent.action.MAIN", null).addCategory("android.intent.category.LAUNCHER"), 0
        ).map { it.activityInfo }
        val leanbackActivities = packageManager.queryIntentActivities(
            Intent("android.intent.action.MAIN", null).addCategory("android.intent.category.LEANBACK_LAUNCHER"), 0
        ).map { it.activityInfo }
        return (launcherActivities + leanbackActivities)
            .distinctBy { it.packageName }
            .map { activityInfo -> AppsUtil.helper.toMap(context, packageManager, activityInfo, false) }
    }

    /**
     * When the package no longer resolves to a launchable activity, for example after removal,
     * this falls back to a small map such as {package_name: "x", event_type: "uninstalled"}. A
     * null package name becomes the empty string.
     */
    fun buildEventInfo(packageName: String?, eventType: String?): Map<String, Any> {
        @Suppress("UNCHECKED_CAST")
        var info = getAppInfo(packageName ?: "", false) as MutableMap<String, Any>?
        if (info == null) {
            info = HashMap<String, Any>(2)
            info["package_name"] = packageName ?: ""
        }
        if (eventType != null) {
            info["event_type"] = eventType
        }
        return info.toMap()
    }

    /**
     * Never returns null despite the nullable type, because getApplicationInfo throws
     * NameNotFoundException for an unknown package and that becomes false. It sees any installed
     * package, not only launchable ones, so it can be true where getAppInfo returns null.
     */
    fun isAppInstalled(packageName: String): Boolean? {
        return try {
            context.packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Prefers the leanback launch intent and falls back to the normal launcher intent. A null or
     * blank name returns false without trying. Any exception while starting is logged and reported
     * as false, and true only means the start request raised none.
     */
    fun launchApp(packageName: String?, top: Int?, left: Int?, width: Int?, height: Int?): Boolean {
        if (!packageName.isNullOrBlank()) {
            try {
                val packageManager = ContextUtil.packageManagerOf(context)
                var leanbackLaunchIntentForPackage = packageManager.getLeanbackLaunchIntentForPackage(packageName)
                if (leanbackLaunchIntentForPackage == null) {
                    leanbackLaunchIntentForPackage = packageManager.getLaunchIntentForPackage(packageName)
                }
                val activity = getActivity()
                val rootView: View? = activity?.window?.decorView?.rootView
                // The reveal grows from the rectangle at (left, top) with the given width and
                // height inside the root view. Missing values become 0.
                val activityOptions = ActivityOptions.makeClipRevealAnimation(rootView, left ?: 0, top ?: 0, width ?: 0, height ?: 0)
                val bundle: Bundle? = activityOptions?.toBundle()
                context.startActivity(leanbackLaunchIntentForPackage, bundle)
                return true
            } catch (e: Exception) {
                val message = e.message ?: ""
                Log.d("DispatchApps", message)
                return false
            }
        }
        return false
    }

    /**
     * Requires onListen to have run first, since appsListener is lateinit.
     */
    override fun onCancel(arguments: Any?) {
        appsListener.stopListening(context)
    }

    /**
     * Each listen replaces the stored listener with a new one, and the earlier instance is no
     * longer referenced here.
     */
    override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
        val appsListener = AppsListener(this)
        this.appsListener = appsListener
        appsListener.startListening(context, eventSink)
    }

    /**
     * The event type comes from the is_enabled entry of the app map. Only a Boolean true gives
     * "enabled", so the fallback map, which has no such entry, reports "disabled".
     */
    override fun onPackageEnabledChanged(packageName: String?, eventSink: EventChannel.EventSink?) {
        val event = buildEventInfo(packageName, null).toMutableMap()
        event["event_type"] = if (event["is_enabled"] == true) "enabled" else "disabled"
        eventSink!!.success(event)
    }

    override fun onPackageInstalled(packageName: String?, eventSink: EventChannel.EventSink?) {
        eventSink!!.success(buildEventInfo(packageName, "installed"))
    }

    override fun onPackageRemoved(packageName: String?, eventSink: EventChannel.EventSink?) {
        eventSink!!.success(buildEventInfo(packageName, "uninstalled"))
    }

    override fun onPackageUpdated(packageName: String?, eventSink: EventChannel.EventSink?) {
        eventSink!!.success(buildEventInfo(packageName, "updated"))
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityRef = WeakReference(binding.activity)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val applicationContext = flutterPluginBinding.applicationContext
        context = applicationContext
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "dispatch_apps_methods")
        channel.setMethodCallHandler(this)
        eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "dispatch_apps_events")
        eventChannel.setStreamHandler(this)
    }

    override fun onDetachedFromActivity() {
        activityRef.clear()
    }

    /**
     * Configuration changes also drop the activity, and onReattachedToActivityForConfigChanges
     * sets it again.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityRef.clear()
    }

    /**
     * Unregisters both handlers so no more calls or events reach this instance. The listener is
     * stopped only if a listen ever created one.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        if (this::appsListener.isInitialized) appsListener.stopListening(context)
    }

    /**
     * String arguments missing from the call default to the empty string and numbers to 0 before
     * the helpers run, and unknown method names get notImplemented. Every branch except getApps
     * replies on the calling thread before returning.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "openAccessibilitySettings" -> {
                openAccessibilitySettings()
                result.success(null)
            }
            "uninstallApp" -> {
                val packageName = call.argument<String>("package_name") ?: ""
                result.success(uninstallApp(packageName))
            }
            "getApp" -> {
                val packageName = call.argument<String>("package_name") ?: ""
                result.success(getAppInfo(packageName, true))
            }
            "launchApp" -> {
                val packageName = call.argument<String>("package_name") ?: ""
                val top = call.argument<Int>("top") ?: 0
                val left = call.argument<Int>("left") ?: 0
                val width = call.argument<Int>("width") ?: 0
                val height = call.argument<Int>("height") ?: 0
                result.success(launchApp(packageName, top, left, width, height))
            }
            "trimImage" -> {
                val path = call.argument<String>("file_path") ?: ""
                val data = call.argument<ByteArray>("data")
                // data may be null here, and trimImage then returns false.
                result.success(trimImage(path, data))
            }
            "showAppInfo" -> {
                val packageName = call.argument<String>("package_name") ?: ""
                result.success(showAppInfo(packageName))
            }
            // Collecting the app list is slow, so it runs off the platform thread; the reply is
            // posted back to the main thread, as method-channel replies must be.
            "getApps" -> Thread {
                val apps = getInstalledApps()
                Handler(Looper.getMainLooper()).post { result.success(apps) }
            }.start()
            "checkAccessibilityService" -> {
                val serviceName = call.argument<String>("service_name") ?: ""
                result.success(isAccessibilityServiceEnabled(serviceName))
            }
            "sendKeyEvent" -> result.success(sendKeyEvent())
            "isAppInstalled" -> {
                val packageName = call.argument<String>("package_name") ?: ""
                result.success(isAppInstalled(packageName))
            }
            else -> result.notImplemented()
        }
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityRef = WeakReference(binding.activity)
    }

    /**
     * NEW_TASK is needed because the activity is started from the application context rather than
     * from an activity.
     */
    fun openAccessibilitySettings() {
        val intent = Intent("android.settings.ACCESSIBILITY_SETTINGS")
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    // Announces the sleep action through the accessibility framework; always reports false
    fun sendKeyEvent(): Boolean {
        Log.d(tag, "Received key request on android")
        val accessibilityManager = context.getSystemService("accessibility") as AccessibilityManager
        val event = AccessibilityEvent.obtain()
        event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT)
        event.setClassName(DispatchAppsPlugin::class.java.name)
        event.setPackageName(context.packageName)
        event.text.add("com.example.dispatch.global.action.sleep")
        // The event is sent only when accessibility is enabled on the device; otherwise it is
        // dropped without notice.
        if (accessibilityManager.isEnabled) accessibilityManager.sendAccessibilityEvent(event)
        return false
    }

    /**
     * Opens the system details screen for the package through a package: URI. True only means the
     * start raised no exception, and any exception gives false.
     */
    fun showAppInfo(packageName: String): Boolean {
        try {
            val intent = Intent()
            val uri = Uri.fromParts("package", packageName, null)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
            intent.setData(uri)
            context.startActivity(intent)
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Decodes the given bytes, not the file at path, which serves only as the output target. Bytes
     * that do not decode return false without writing anything. A decoded bitmap goes through
     * BitmapUtil.cropTransparent and is saved to path as PNG at quality 100.
     */
    fun trimImage(path: String?, data: ByteArray?): Boolean {
        if (path == null || data == null) {
            Log.d(tag, "Failed to trim image $path $data")
            return false
        }
        try {
            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
            if (bitmap != null) {
                Log.d(tag, "Trimming image at: $path ($data)")
                val trimmed = BitmapUtil.cropTransparent(bitmap)
                BitmapUtil.saveBitmap(File(path), trimmed, Bitmap.CompressFormat.PNG, 100)
                return true
            }
            return false
        } catch (e: Exception) {
            Log.d(tag, "Failed to trim image ($path) e: $e")
            return false
        }
    }

    /**
     * Asks the system to show its uninstall prompt for the package. True means the DELETE intent
     * was started, not that the app was removed.
     */
    fun uninstallApp(packageName: String): Boolean {
        try {
            val intent = Intent()
            val uri = Uri.fromParts("package", packageName, null)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setAction("android.intent.action.DELETE")
            intent.setData(uri)
            context.startActivity(intent)
            return true
        } catch (e: Exception) {
            return false
        }
    }
}
