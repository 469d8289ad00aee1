/*
 * Connects a Flutter method channel to Android TV and system services. onMethodCall routes each
 * named call either to ChannelUtils or to a private helper here, then hands the value, run through
 * the shared serializer where needed, to the Result. The engine callbacks create the channel and
 * store the application context. The activity callbacks keep a weak reference to the current
 * Activity, which helpers read through getActivity. Channel and program queries run in coroutines
 * on MainScope and reply only when they finish, so those answers arrive after onMethodCall has
 * returned.
 */
package lordevia

import android.app.Activity
import android.app.ActivityManager
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.inputmethod.InputMethodManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.lang.ref.WeakReference
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class AndroidLordeViaPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /**
   * Assigned in onAttachedToEngine and read again in onDetachedFromEngine, so attach must come
   * before detach or the lateinit access throws.
   */
  private lateinit var channel : MethodChannel
  /**
   * Holds the application context, not an Activity, so it outlives activity changes; it is reset
   * to null on engine detach, after which branches using context!! throw.
   */
  private var context : Context? = null
  /**
   * Weak so the plugin never keeps a finished Activity alive; it starts empty, and get() returns
   * null until an activity attaches or after it is cleared.
   */
  private var activityRef: WeakReference<Activity> = WeakReference(null)

  companion object {
    private val TAG = AndroidLordeViaPlugin::class.java.simpleName
    // Kept in the companion object, so every plugin instance shares one mapper that turns query
    // results into values the channel can carry to Dart.
    private val serializer = AppInfoMapper()
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The channel name must match the one used on the Dart side, or calls never reach this
    // handler.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "dispatch_android_tv_bridge_android")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  /**
   * Scans the running processes for one whose name equals this package and whose importance is
   * IMPORTANCE_FOREGROUND; a null process list or no match gives false.
   */
  private fun isDispatchInForeground(): Boolean {
    val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val appProcesses = activityManager.runningAppProcesses
    if (appProcesses != null) {
      for (appProcess in appProcesses) {
        if (appProcess.processName == context?.packageName &&
          appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
          return true
        }
      }
    }
    return false
  }

  /**
   * Marks the named service component disabled so the system will not start it; DONT_KILL_APP
   * keeps the running process alive through the state change.
   */
  private fun disableAutostart(context: Context): Boolean {
    Log.d(TAG, "Disabling auto start component")
    val packageManager = context.packageManager
    val receiverClassName = "com.melnetix.dispatch.services.DispatchHomeService"
    val componentName = ComponentName(context, receiverClassName)
    packageManager.setComponentEnabledSetting(
      componentName,
      PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
      PackageManager.DONT_KILL_APP
    )
    return true
  }

  /**
   * Before Android R this returns null; from R on it asks for this package's recorded exits (null
   * package, 0 pid, 0 meaning no limit) and returns the reason code of the first entry, the most
   * recent, or null when none are recorded.
   */
  private fun getApplicationExitReason(context: Context): Int? {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      val exitReasons = activityManager?.getHistoricalProcessExitReasons(null, 0, 0)
      return exitReasons?.firstOrNull()?.reason
    }
    return null
  }

  /**
   * Mirror of disableAutostart: it switches the same component back to enabled without killing the
   * app, and it always reports true.
   */
  private fun enableAutostart(context: Context): Boolean {
    Log.d(TAG, "Enabling auto start component")
    val packageManager = context.packageManager
    val receiverClassName = "com.melnetix.dispatch.services.DispatchHomeService"
    val componentName = ComponentName(context, receiverClassName)
    packageManager.setComponentEnabledSetting(
      componentName,
      PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
      PackageManager.DONT_KILL_APP
    )
    return true
  }

  /**
   * Returns null when no activity is attached or after the reference was cleared, so callers must
   * handle null.
   */
  private fun getActivity(): Activity? {
    return activityRef.get()
  }

  /**
   * Each matched method name replies once; unknown names fall through to notImplemented so the
   * Dart side gets a MissingPluginException.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "observeAndroidTVListings" -> {
        ChannelUtils.registerChannelObserver(getActivity(), context)
        result.success(null)
      }
      "checkChannelPermission" -> {
        // Both values are force-unwrapped, so this call throws while no activity is attached.
        val hasReadChannelsPermission = ChannelUtils.hasReadListingsPermission(context!!, getActivity()!!)
        result.success(hasReadChannelsPermission)
      }
      "requestChannelPermission" -> {
        val requestedPermission = ChannelUtils.requestReadListingsPermission(context!!, getActivity()!!)
        result.success(requestedPermission)
      }
      "enableAutostartComponent" -> {
        result.success(enableAutostart(context!!))
      }
      "disableAutostartComponent" -> {
        result.success(disableAutostart(context!!))
      }
      "getAllChannels" -> {
        // The query runs in a coroutine, and the result is sent from inside it after
        // serialization.
        context?.let {
          MainScope().launch {
            val channels = ChannelUtils.queryChannels(it)
            result.success(serializer.serialize(channels))
          }
        }
      }
      "getProgramsForChannel" -> {
        context?.let {
          MainScope().launch {
            // The id arrives as an Int and is widened to Long; a missing argument becomes channel
            // 0.
            val channelId: Int = call.argument("channelId") ?: 0
            val programs = ChannelUtils.getPreviewPrograms(it, channelId.toLong())
            result.success(serializer.serialize(programs))
          }
        }
      }
      "switchTVInput" -> {
        val inputId: String = call.argument("inputId") ?: ""
        // A missing flag defaults to true, so the input is treated as passthrough unless Dart says
        // otherwise.
        val isPassthroughInput: Boolean = call.argument("isPassthroughInput") ?: true
        ChannelUtils.openChannel(context!!, getActivity(), inputId, isPassthroughInput)
        result.success(true)
      }
      "getTVInputs" -> {
        val tvInputs = ChannelUtils.getInputs(context!!, getActivity())
        // The input count is logged before serializing, which helps compare what Android found
        // with what Dart receives.
        Log.d(TAG, tvInputs.inputs.size.toString() + " inputs ready to send to dart")
        val serializedTvInputs = serializer.serialize(tvInputs)
        Log.d(TAG, "Serialized channels: $serializedTvInputs")

        result.success(serializedTvInputs)
      }
      "getAndroidPackageDetails" -> {
        val packageName: String = call.argument("packageName") ?: ""
        result.success(serializer.serialize(ChannelUtils.getPackageDetails(context!!, packageName)))
      }
      "launchVoiceAssistant" -> {
        launchVoiceAssistant()
        result.success(null)
      }
      "killDispatchUI" -> {
        killDispatchUi()
        result.success(true)
      }
      "showKeyboard" -> {
        showKeyboard()
        result.success(null)
      }
      "getApplicationExitInfo" -> {
        // Replies with the raw exit reason code, or null before Android R or when no exit is
        // recorded.
        val reasonCode = getApplicationExitReason(context!!)
        result.success(reasonCode)
      }
      "isAppEnabled" -> {
        val packageName: String = call.argument("packageName") ?: ""
        val isEnabled = isAppEnabled(packageName)
        result.success(isEnabled)
      }
      "isAndroidTVLauncherEnabled" -> {
        val isEnabled = isTvLauncherEnabled()
        result.success(isEnabled)
      }
      "isGoogleTVLauncherEnabled" -> {
        val isEnabled = isGoogleTvLauncherEnabled()
        result.success(isEnabled)
      }
      "isLegacyAndroidTVLauncherEnabled" -> {
        val isEnabled = isLegacyLauncherEnabled()
        result.success(isEnabled)
      }
      "openDefaultLauncherDialog" -> {
        // The log lines here and inside openDefaultLauncherDialog show whether the call got this
        // far; the reply is always null, whatever the dialog does.
        Log.d(TAG, "calling default launcher dialog 1")
        openDefaultLauncherDialog()
        result.success(null)
      }
      "sendAccessibilityEvent" -> {
        val event: String = call.argument("event") ?: ""
        result.success(sendAccessibilityEvent(event))
      }
      "isDispatchDefaultLauncher" -> {
        result.success(isDispatchDefaultLauncher())
      }
      "playSoundEffect" -> {
        // The sound-effect id is passed straight to AudioManager; a missing argument becomes 0.
        val fxID: Int = call.argument("fxID") ?: 0
        result.success(playSoundEffect(fxID))
      }
      "isDeveloperOptionsEnabled" -> {
        val isDeveloperEnabled = isDeveloperOptionsEnabled()
        result.success(isDeveloperEnabled)
      }
      "isSingleActivityMode" -> {
        val isSingleEnabled = isSingleActivityMode(context!!)
        result.success(isSingleEnabled)
      }
      "isDispatchInForeground" -> {
        val isDispatchInForeground = isDispatchInForeground()
        result.success(isDispatchInForeground)
      }
      "getWatchNextPrograms" -> {
        context?.let {
          MainScope().launch {
            val programs = ChannelUtils.getWatchNextPrograms(it)
            result.success(serializer.serialize(programs))
          }
        }
      }
      "isAudioPlaying" -> {
        // Defaults to true, so by default playback is ignored while this app is in the foreground.
        val excludeWhenAppIsInForeground: Boolean = call.argument("excludeWhenAppIsInForeground") ?: true
        result.success(isAudioPlaying(excludeWhenAppIsInForeground))
      }
      "doesChannelHaveMedia" -> {
        context?.let {
          MainScope().launch {
            val channelId: Int = call.argument("channelId") ?: 0
            // Reads the context field again with !! inside the coroutine instead of the captured
            // it, so it depends on the field still being set when the coroutine runs.
            val hasMedia = ChannelUtils.doesChannelHaveMedia(context!!, channelId.toLong())
            result.success(hasMedia)
          }
        }
      }
      "openPreviewProgram" -> {
        // If either the context or the activity is missing, the outer elvis sends an "unavailable"
        // error instead of launching the coroutine.
        context?.let { ctx ->
          getActivity()?.let { activity ->
            MainScope().launch {
              val channelIdStr: String = call.argument("channelId") ?: ""
              val idStr: String = call.argument("programId") ?: ""
              val title: String = call.argument("programTitle") ?: ""
              val intentUri: String = call.argument("intentUri") ?: ""
              val packageName: String = call.argument("packageName") ?: ""
              // The watch-next library id is mapped to -1L; other ids are parsed, so "42" gives 42
              // and "abc" gives 0.
              val isWatchNextProgram: Boolean = channelIdStr == "com.android.tv.watch.next.library"
              val channelId = if (isWatchNextProgram) {
                -1L
              } else {
                channelIdStr.toLongOrNull() ?: 0L
              }
              // Position and size of the item on screen, passed on to openPreviewProgram; each
              // defaults to 0 when absent.
              val top: Int = call.argument("top") ?: 0
              val left: Int = call.argument("left") ?: 0
              val width: Int = call.argument("width") ?: 0
              val height: Int = call.argument("height") ?: 0
              val id = idStr.toLongOrNull() ?: 0L

              ChannelUtils.openPreviewProgram(ctx, activity, channelId, id, title, intentUri, packageName, top, left, width, height)
              result.success(null)
            }
          }
        } ?: result.error("unavailable", "No activity is attached", null)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  /**
   * Returns null both when no activity is attached and when the lookup throws, for example
   * NameNotFoundException for a package that is not installed.
   */
  private fun isAppEnabled(packageName: String): Boolean? {
    return try {
      getActivity()?.packageManager?.getApplicationInfo(packageName, 0)?.enabled;
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Same lookup as isAppEnabled, fixed to one launcher package.
   */
  private fun isTvLauncherEnabled(): Boolean? {
    return try {
      getActivity()?.packageManager?.getApplicationInfo("com.google.android.tvlauncher", 0)?.enabled;
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Same lookup, for the older leanback launcher package.
   */
  private fun isLegacyLauncherEnabled(): Boolean? {
    return try {
      getActivity()?.packageManager?.getApplicationInfo("com.google.android.leanbacklauncher", 0)?.enabled;
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Same lookup, for a third launcher package; null means unknown, not disabled.
   */
  private fun isGoogleTvLauncherEnabled(): Boolean? {
    return try {
      getActivity()?.packageManager?.getApplicationInfo("com.google.android.apps.tv.launcherx", 0)?.enabled;
    } catch (e: Exception) {
      null
    }
  }

  /**
   * Resolves the HOME intent with MATCH_DEFAULT_ONLY to find the package that currently answers
   * it, then compares that package with a fixed package name.
   */
  private fun isDispatchDefaultLauncher(): Boolean {
    val packageManager = context?.packageManager
    val intent = Intent(Intent.ACTION_MAIN)
    intent.addCategory(Intent.CATEGORY_HOME)
    val resolveInfo = packageManager?.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
    val currentHomePackage = resolveInfo?.activityInfo?.packageName
    Log.d(TAG, "Default launcher: $currentHomePackage")
    return currentHomePackage == "com.example.dispatch"
  }

  /**
   * With the flag set: in the foreground it returns false; in the background it returns
   * isMusicActive. Without the flag it always returns isMusicActive.
   */
  private fun isAudioPlaying(excludeWhenAppIsInForeground: Boolean): Boolean {
    Log.d(TAG, "Audio playback detection started")
    if (excludeWhenAppIsInForeground) {
      val isInForeground = isDispatchInForeground()
      if (isInForeground) {
        Log.d(TAG, "Audio playback detection: app in foreground")
      } else {
        val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        Log.d(TAG, "Audio playback detection: not in foreground & is active = ${audioManager.isMusicActive}")
        return audioManager.isMusicActive
      }
      return !isInForeground
    } else {
      val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      Log.d(TAG, "Audio playback detection: is active = ${audioManager.isMusicActive}")
      return audioManager.isMusicActive
    }
  }

  /**
   * Reads the secure developer-settings flag; a missing value counts as 0, so the result is false.
   */
  private fun isDeveloperOptionsEnabled(): Boolean {
    return Settings.Secure.getInt(
      context?.contentResolver,
      Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0
    ) != 0
  }

  /**
   * ALWAYS_FINISH_ACTIVITIES is the "don't keep activities" global setting; any nonzero value
   * means activities are destroyed as soon as the user leaves them.
   */
  private fun isSingleActivityMode(context: Context): Boolean {
    return Settings.Global.getInt(
      context.contentResolver,
      Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0
    ) != 0
  }

  /**
   * Removing the handler stops further calls from reaching this instance; clearing context makes
   * later force-unwraps fail.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    context = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activityRef = WeakReference(binding.activity)
  }

  /**
   * Cleared during a configuration change; onReattachedToActivityForConfigChanges stores the new
   * activity.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activityRef.clear()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activityRef = WeakReference(binding.activity)
  }

  override fun onDetachedFromActivity() {
    activityRef.clear()
  }

  /**
   * Closes the UI only when the app is not in the foreground: it finishes the task, then
   * System.exit ends the process. In the foreground it only logs.
   */
  private fun killDispatchUi() {
    if (!isDispatchInForeground()) {
      Log.v(TAG, "Closing Dispatch UI")
      println("Closing Dispatch UI")
      getActivity()?.finishAndRemoveTask()
      System.exit(0)
    } else {
      Log.v(TAG, "Closing Dispatch UI failed. App in foreground.")
    }
  }

  private fun launchVoiceAssistant() {
    // FLAG_ACTIVITY_NEW_TASK starts the voice command screen in its own task; nothing starts if no
    // activity is attached.
    val intent = Intent(Intent.ACTION_VOICE_COMMAND);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getActivity()?.startActivity(intent);
  }

  /**
   * From Android Q on, it asks RoleManager for the home role, but only if the role exists and this
   * app does not already hold it. Exceptions are swallowed and the result is always null.
   */
  private fun openDefaultLauncherDialog(): Boolean? {
    Log.d(TAG,"calling default launcher dialog")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        val roleManager = getActivity()?.getSystemService(Context.ROLE_SERVICE) as RoleManager
        val available = roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
        val canOpenDefaultHomeScreenDialog = available && !roleManager.isRoleHeld(RoleManager.ROLE_HOME)

        if (canOpenDefaultHomeScreenDialog) {
          val intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME)
          getActivity()?.startActivityForResult(intent, 1234)
        }
      } catch (e: Exception) {
      }

    }
    return null
  }

  private fun showKeyboard() {
    // Asks the input method to show the keyboard for the currently focused view; with no activity
    // attached, the manager is null and nothing happens.
    val inputMethodManager = getActivity()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
    inputMethodManager?.showSoftInput(getActivity()?.currentFocus, InputMethodManager.SHOW_IMPLICIT)
  }

  /**
   * Plays the given effect through AudioManager and always reports true.
   */
  private fun playSoundEffect(i: Int): Boolean {
    val audioManager = context?.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    audioManager.playSoundEffect(i)
    return true;
  }

  /**
   * Builds a TYPE_ANNOUNCEMENT event carrying the given text and this app's package name, and
   * sends it only when accessibility is enabled; it returns false in both cases.
   */
  private fun sendAccessibilityEvent(s: String): Boolean {
    Log.d(TAG, "Received key request on android")

    val accessibilityManager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
    val accessibilityEvent = AccessibilityEvent.obtain()
    accessibilityEvent.eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
    accessibilityEvent.className = AndroidLordeViaPlugin::class.java.name
    accessibilityEvent.packageName = context?.packageName
    accessibilityEvent.text.add(s)
    if (accessibilityManager.isEnabled) accessibilityManager.sendAccessibilityEvent(accessibilityEvent)
    return false
  }
}
