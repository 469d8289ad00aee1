/*
 * Bridges the Android TV provider and input framework to the app's ATV data types. It reads
 * preview channels, preview programs and Watch Next programs from TvContract content URIs, lists
 * visible passthrough inputs, and launches programs or inputs through intents. Every member lives
 * in the companion object and shares no state beyond the log tag, so callers need no set-up order.
 * The suspend readers run their cursor work on Dispatchers.IO and turn failures into empty lists
 * or false rather than throwing. openPreviewProgram reuses getPreviewPrograms to find a program's
 * launch intent, and registerChannelObserver turns later channel changes into broadcasts.
 */
package lordevia

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.media.tv.TvContract
import android.media.tv.TvInputManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.WatchNextProgram
import com.melnetix.dispatch.androidtvbridge.data.ATVChannel
import com.melnetix.dispatch.androidtvbridge.data.ATVChannelResult
import com.melnetix.dispatch.androidtvbridge.data.ATVInput
import com.melnetix.dispatch.androidtvbridge.data.ATVInputResult
import com.melnetix.dispatch.androidtvbridge.data.ATVProgram
import com.melnetix.dispatch.androidtvbridge.data.ATVProgramResult
import com.melnetix.dispatch.androidtvbridge.data.AndroidAppPackageDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@SuppressLint("RestrictedApi")
class ChannelUtils {
    /**
     * Holds only stateless helpers, so they are called without creating a ChannelUtils instance.
     */
    companion object {
        private val TAG: String = ChannelUtils::class.java.simpleName

        /**
         * Only checks the grant and never prompts, unlike requestReadListingsPermission below; the
         * activity argument is not used here.
         */
        @SuppressLint("NewApi")
        internal fun hasReadListingsPermission(context: Context, activity: Activity): Boolean {
            if (ContextCompat.checkSelfPermission(context, TvContract.PERMISSION_READ_TV_LISTINGS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
            return true
        }
        
        /**
         * With a null channelId, any browsable preview program of any channel makes the result
         * true. The result is true when at least one browsable row matches, so a channel whose
         * programs are all non-browsable counts as empty. Any exception, including a failed query,
         * is logged and yields false.
         */
        suspend internal fun doesChannelHaveMedia(context: Context, channelId: Long?): Boolean {
            return withContext(Dispatchers.IO) {
                val mappedApps = mutableListOf<PreviewProgram>()
                // Every row is read, so a program of this channel is found wherever it stands.
                val queryArgs = Bundle()

                try {
                    // This overload takes a Bundle of query arguments and a cancellation signal,
                    // so the empty Bundle applies no selection or sort.
                    val cursor = context.contentResolver.query(
                        TvContract.PreviewPrograms.CONTENT_URI,
                        PreviewProgram.PROJECTION, queryArgs, null
                    )
                    if (cursor != null && cursor.moveToFirst()) {
                        do {
                            val app = PreviewProgram.fromCursor(cursor)
                            if (app.isBrowsable) {
                                if (channelId == null || channelId == app.channelId) {
                                    mappedApps.add(app)
                                }
                            }
                        } while (cursor.moveToNext())
                    }
                    cursor?.close()
                    mappedApps.isNotEmpty()
                } catch (e: Exception) {
                    Log.e(TAG, "Error determining if channel has preview programs", e)
                    false
                }
            }
        }
        /**
         * Only the application label is filled in. A package that is not installed gives null,
         * while other exceptions from the package manager reach the caller.
         */
        internal fun getPackageDetails(context: Context, packageName: String): AndroidAppPackageDetails? {
            Log.d(TAG, "Getting package details for $packageName")
            return try {
                val packageManager = context.packageManager
                val applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                val appName = packageManager.getApplicationLabel(applicationInfo).toString()
                Log.d(TAG, "Successfully retrieved package details for $packageName")
                AndroidAppPackageDetails(appName = packageManager.getApplicationLabel(applicationInfo).toString())
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e(TAG, "Error retrieving package details for $packageName", e)
                null
            }
        }

        /**
         * Collects browsable preview programs, from one channel or from all channels when
         * channelId is null, and maps each into an ATVProgram. A failure anywhere, including the
         * query, is logged and gives an empty result rather than an exception.
         */
        suspend internal fun getPreviewPrograms(context: Context, channelId: Long?): ATVProgramResult {
    return withContext(Dispatchers.IO) {
        val mappedApps = mutableListOf<PreviewProgram>()

        try {
            val cursor = context.contentResolver.query(
                TvContract.PreviewPrograms.CONTENT_URI, 
                PreviewProgram.PROJECTION, null, null, null
            )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val app = PreviewProgram.fromCursor(cursor)
                    if (app.isBrowsable) {
                        if (channelId == null || channelId == app.channelId) {
                            mappedApps.add(app)
                        }
                    }
                } while (cursor.moveToNext() && mappedApps.size < 50)
            }
            cursor?.close()
            // Preview rows put channelId in the second argument and -1 in the seventh; the watch-next
            // mapping swaps these.
            val mappedPrograms = mappedApps.map { program ->
                ATVProgram(
                    program.id,
                    program.channelId,
                    program.packageName,
                    program.weight,
                    program.startTimeUtcMillis,
                    program.endTimeUtcMillis,
                    -1L,
                    program.title,
                    program.type,
                    program.description,
                    program.longDescription,
                    program.audioLanguages?.toList() ?: listOf(),
                    program.canonicalGenres?.toList() ?: listOf(),
                    program.contentRatings?.map { it.mainRating } ?: listOf(),
                    program.episodeNumber,
                    program.episodeTitle,
                    program.internalProviderId,
                    program.internalProviderFlag1,
                    program.internalProviderFlag2,
                    program.internalProviderFlag3,
                    program.internalProviderFlag4,
                    program.previewVideoUri?.toString(),
                    program.previewAudioUri?.toString(),
                    program.durationMillis,
                    program.isTransient,
                    program.lastPlaybackPositionMillis,
                    program.reviewRating,
                    program.reviewRatingStyle,
                    program.isSearchable,
                    program.seasonNumber,
                    program.seasonTitle,
                    program.seriesId,
                    program.thumbnailUri?.toString(),
                    program.thumbnailAspectRatio,
                    program.posterArtUri?.toString(),
                    program.posterArtAspectRatio,
                    program.logoUri?.toString(),
                    program.availability,
                    program.startingPrice,
                    program.offerPrice,
                    program.releaseDate,
                    program.itemCount,
                    program.isLive,
                    program.interactionType,
                    program.interactionCount,
                    program.author,
                    program.isBrowsable,
                    program.contentId,
                    program.longDescription,
                    program.genre,
                    program.videoHeight,
                    program.videoWidth,
                    program.intentUri?.toString()
                )
            }

            // Program order follows the provider's cursor order, because no sort order is passed
            // to the query.
            ATVProgramResult(programs = mappedPrograms)
        } catch (e: Exception) {
            Log.e(TAG, "Error retrieving preview programs", e)
            ATVProgramResult(programs = emptyList())
        }
    }
}

        /**
         * The activity must be non-null, because its system service is cast to a non-null
         * TvInputManager and a null value makes that cast throw. Only inputs that are passthrough
         * and not hidden for this context are returned.
         */
        internal fun getInputs(context: Context, activity: Activity?): ATVInputResult {
            // get list of inputs
            Log.d(TAG, "querying inputs")
            val inputManager = activity?.getSystemService(Context.TV_INPUT_SERVICE) as TvInputManager

            // keep only visible passthrough (hdmi) inputs
            val inputList = inputManager.tvInputList
            // The != true test keeps an input whose hidden check is false. Combined with == true
            // on isPassthroughInput, a null entry in the list is always dropped.
            val hdmiInputs = inputList.filter { it?.isHidden(context) != true && it?.isPassthroughInput == true }
            val mappedHDMIInputs = hdmiInputs.map {
                val inputID = it.id
                val inputName = it.loadLabel(context).toString()
                ATVInput(
                    name = inputName,
                    inputID = inputID,
                    type = it.type,
                    isPassthroughInput = it.isPassthroughInput
                )
            }
            // These logs show the full input list, followed by the details of each kept
            // passthrough input.
            Log.d(TAG, "found inputs: $inputList")
            for (info in hdmiInputs) {
                Log.d(TAG, "found hdmi info: ${info.id}")
                Log.d(TAG, "label: ${info.loadLabel(context)}")
                Log.d(TAG, "service info: ${info.serviceInfo}")
                Log.d(TAG, "type: ${info.type}")
            }
            val inputResult = ATVInputResult(inputs = mappedHDMIInputs)
            return inputResult
        }

/**
 * Unlike the preview reader, there is no channel filter and no 50-row limit, so every browsable
 * Watch Next row is mapped. A failed query is caught by the inner handler, which leaves the list
 * empty and still returns a successful result with no programs.
 */
internal suspend fun getWatchNextPrograms(context: Context): ATVProgramResult {
    return try {
        withContext(Dispatchers.IO) {
            val mappedApps = mutableListOf<WatchNextProgram>()

            try {
                val cursor = context.contentResolver.query(
                    TvContract.WatchNextPrograms.CONTENT_URI,  
                    WatchNextProgram.PROJECTION,
                    null, 
                    null,
                    null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val program = WatchNextProgram.fromCursor(cursor)
                        if (program.isBrowsable) {
                            mappedApps.add(program)
                        }
                    } while (cursor.moveToNext())
                }
                cursor?.close()
            } catch (e: Exception) {
                // The exception is swallowed here, so the mapping below still runs on whatever
                // rows were collected before the failure.
                Log.e(TAG, "Error retrieving Watch Next programs", e)
            }

             // Mirrors the preview mapping, but lastEngagementTimeUtcMillis fills the seventh argument and the second
             // and fourth become -1.
             val mappedPrograms = mappedApps.map { program ->
                ATVProgram(
                    program.id,
                    -1L, 
                    program.packageName,
                    -1,
                    program.startTimeUtcMillis,
                    program.endTimeUtcMillis,
                    program.lastEngagementTimeUtcMillis,
                    program.title,
                    program.type,
                    program.description,
                    program.longDescription,
                    program.audioLanguages?.toList() ?: listOf(),
                    program.canonicalGenres?.toList() ?: listOf(),
                    program.contentRatings?.map { it.mainRating } ?: listOf(),
                    program.episodeNumber,
                    program.episodeTitle,
                    program.internalProviderId,
                    program.internalProviderFlag1,
                    program.internalProviderFlag2,
                    program.internalProviderFlag3,
                    program.internalProviderFlag4,
                    program.previewVideoUri?.toString(),
                    program.previewAudioUri?.toString(),
                    program.durationMillis,
                    program.isTransient,
                    program.lastPlaybackPositionMillis,
                    program.reviewRating,
                    program.reviewRatingStyle,
                    program.isSearchable,
                    program.seasonNumber,
                    program.seasonTitle,
                    program.seriesId,
                    program.thumbnailUri?.toString(),
                    program.thumbnailAspectRatio,
                    program.posterArtUri?.toString(),
                    program.posterArtAspectRatio,
                    program.logoUri?.toString(),
                    program.availability,
                    program.startingPrice,
                    program.offerPrice,
                    program.releaseDate,
                    program.itemCount,
                    program.isLive,
                    program.interactionType,
                    program.interactionCount,
                    program.author,
                    program.isBrowsable,
                    program.contentId,
                    program.longDescription,
                    program.genre,
                    program.videoHeight,
                    program.videoWidth,
                    program.intentUri?.toString()
                )
            }

            ATVProgramResult(programs = mappedPrograms)
        }
    } catch (e: Exception) {
        Log.e(TAG, "Error retrieving Watch Next programs", e)
        ATVProgramResult(programs = emptyList())
    }
}

        /**
         * Registration goes through the activity's resolver, but broadcasts are sent through the
         * passed context, so a null activity registers nothing. Handler() binds to the calling
         * thread's looper, so this must be called on a thread that has one. Passing true for
         * descendants also delivers changes to single-channel and channel-logo URIs.
         */
        internal fun registerChannelObserver(activity: Activity?, context: Context?) {
            // Broadcast an update on any change to the channel data
            val uri = TvContract.Channels.CONTENT_URI
            Log.d(TAG, "Registering content observer for: $uri")
            activity?.contentResolver?.registerContentObserver(uri, true, object : ContentObserver(Handler()) {
                // The single-argument callback is left empty; the overload with the URI below
                // carries the work.
                override fun onChange(selfChange: Boolean) {}

                override fun onChange(selfChange: Boolean, uri: Uri?) {
                    try {
                        Log.d(TAG, "Received content resolver changes: $selfChange - $uri")
                        val intent = Intent("RECEIVE_INTENT_ANDROID_TV_LISTING_UPDATE")
                        val updatedChannel: String?
                        if (uri.toString().endsWith("logo")) {
                            // A logo change is reported as a change to its channel, so a URI
                            // ending in channel/5/logo is broadcast as channel/5.
                            updatedChannel = uri?.toString()?.removeSuffix("/logo")
                        } else {
                            updatedChannel = uri?.toString()
                        }
                        intent.putExtra("updated_channel", updatedChannel)
                        // Any failure while building or sending the broadcast is dropped, so one
                        // bad change never escapes into the observer.
                        context?.sendBroadcast(intent)
                      } catch (e: Exception) {
                    //  Suppressing exception 
                }
                }
            })
        }

        /**
         * Picks a launch intent in three ways. The recommendations package gets a Play Store
         * details page, a non-empty cached intentUri is parsed directly, and anything else is
         * looked up among preview programs, first by id and then by title. It returns true only
         * after startActivity has been called. A parse error in the cached-URI branch is caught by
         * the outer handler and gives false.
         */
        internal suspend fun openPreviewProgram(
            context: Context,
            activity: Activity,
            channelId: Long?,
            programId: Long?,
            title: String?,
            intentUri: String?,
            packageName: String?,
            y: Int?,
            x: Int?,
            width: Int?,
            height: Int?
        ): Boolean {
            return try {
                withContext(Dispatchers.IO) {
                    Log.d(
                        TAG,
                        "finding program with ID: " + programId + " in channel: " + channelId + " for package " + packageName
                    )
                    var intent: Intent?
                    if (packageName == "com.google.android.tvrecommendations") {
                        Log.d(TAG, "Parsing google play store intent. Ignoring intentUri in lieu of custom link.")
                        // Each lookup re-queries the provider and searches only the up-to-50
                        // programs that getPreviewPrograms returns for this channel.
                        var program = getPreviewPrograms(context, channelId).programs.find { it.id == programId }
                        if (program == null) {
                            // fall back to the title when the program id finds nothing
                            Log.d(TAG, "Program could not be found by program id $programId. Looking up by title $title")
                            program = getPreviewPrograms(context, channelId).programs.find { it.title == title }
                        }
                        intent = Intent(Intent.ACTION_VIEW)
                        // The app package id is taken from the internal provider id by stripping
                        // its prefix. If no program is found, the id part of the link becomes the
                        // text null.
                        val appLogoImageUri = program?.internalProviderId?.removePrefix("ps:android_app:")
                        intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=$appLogoImageUri"))
                        // Pins the view intent to the Play Store app, so it is not offered to a
                        // browser.
                        intent.setPackage("com.android.vending")

                    } else if (!intentUri.isNullOrEmpty()) { 
                        Log.d(TAG, "Parsing cached intentUri $intentUri")
                        intent = Intent.parseUri(intentUri, 0)
                    } else {               
                        Log.d(TAG, "No intent URI provided. Searching for program by program id.")           
                        var program = getPreviewPrograms(context, channelId).programs.find { it.id == programId }
                        if (program == null) {
                            // fall back to the title when the program id finds nothing
                            Log.d(TAG, "Program could not be found by program id $programId. Looking up by title $title")
                            program = getPreviewPrograms(context, channelId).programs.find { it.title == title }
                        }
                        Log.d(TAG, "Intent uri to parse: ${program?.intentUri}")          
                        // If no program matches either lookup, or the match has no intentUri, the
                        // intent stays null.
                        intent = program?.intentUri?.let { Intent.parseUri(it, 0) }
                    }
                    try {
                        // NEW_TASK is needed because the launch goes through a Context that may
                        // not be an Activity.
                        intent?.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        // The Play Store link keeps the Play Store package it was given.
                        if (packageName != "com.google.android.tvrecommendations") intent?.setPackage(packageName)
                        // With the selector cleared, the intent resolves by its own component,
                        // package and data alone.
                        intent?.selector = null
                        // Refuses to launch an intent that resolves to a non-exported activity in
                        // this app.
                        if (intent != null && opensPrivateActivity(context, intent)) {
                            Log.d(TAG, "Program intent resolves to a non-exported activity: $intent")
                            return@withContext false
                        }
                        Log.d(TAG, "program intent: $intent")
                        Log.d(TAG, "program package: $packageName")
                        Log.d(TAG, "program uri: ${intent?.data}")
                        Log.d(
                            TAG,
                            "program view coordinates: $x, $y, $width, $height"
                        )
                        // Missing view coordinates default to 0, so the reveal animation starts
                        // from the top-left corner with no size.
                        val options = ActivityOptions.makeClipRevealAnimation(
                            activity.window?.decorView?.rootView,
                            x ?: 0,
                            y ?: 0,
                            width ?: 0,
                            height ?: 0
                        )
                        val bundle = options?.toBundle()
                        context.startActivity(intent, bundle)
                        true
                    } catch (e: Exception) {
                        Log.d(TAG, "Failed to open program: $e")
                        false
                    }
                }
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Returns true only when the best match belongs to this app and is not exported. When
         * nothing resolves, it returns false and the launch is left to fail inside startActivity.
         */
        private fun opensPrivateActivity(context: Context, intent: Intent): Boolean {
            val info = intent.resolveActivityInfo(context.packageManager, 0) ?: return false
            return info.packageName == context.packageName && !info.exported
        }

        /**
         * Reads every channel row, keeps only preview channels and merges duplicates. Any failure
         * gives an empty result.
         */
        internal suspend fun queryChannels(context: Context): ATVChannelResult {
            return withContext(Dispatchers.IO) {
                try {
                    val channelsList = mutableListOf<Channel>()
                    // Query the content provider to retrieve channel data
                    context.contentResolver.query(
                        TvContract.Channels.CONTENT_URI,  
                        Channel.PROJECTION,
                        null, null, null
                    )?.use { cursor ->
                        while (cursor.moveToNext()) {
                            val channelData = Channel.fromCursor(cursor)
                            channelsList.add(channelData)
                        }
                    }

                    // Filter channels to only include TYPE_PREVIEW
                    val previewChannels = channelsList.filter { 
                        it.type == TvContract.Channels.TYPE_PREVIEW 
                    }

                 
                    val mappedChannels = previewChannels.map { channel ->
                        ATVChannel(
                            name = channel.displayName ?: "", 
                            packageName = channel.packageName ?: "", 
                            channelId = channel.id,
                            aliases = listOf(),
                            appLinkColor = channel.appLinkColor ?: "", 
                            appLinkIconUri = channel.appLinkIconUri ?: "", 
                            isBrowsable = channel.isBrowsable
                        )
                    }

             
                    // Sorting by id makes the lowest id of each group the kept channelId, because
                    // the first channel seen for a key is stored as is.
                    val sortedChannels = mappedChannels.sortedBy { it.channelId }

                    // Combine channels with the same name and package name
                    val combinedChannelsMap = mutableMapOf<String, ATVChannel>()
                    for (channel in sortedChannels) {
                        // Use the channel name and package name as a unique key
                        val key = "${channel.packageName}.${channel.name}"
                        val existingChannel = combinedChannelsMap[key]
                        if (existingChannel != null) {
                            // Combine the aliases and make browsable if any is browsable
                            combinedChannelsMap[key] = existingChannel.copy(
                                aliases = listOf(channel.channelId) + existingChannel.aliases,
                                isBrowsable = channel.isBrowsable || existingChannel.isBrowsable
                            )
                        } else {
                            combinedChannelsMap[key] = channel
                        }
                    }

                    // mutableMapOf keeps insertion order, so groups come out ordered by their
                    // lowest channel id.
                    ATVChannelResult(channels = combinedChannelsMap.values.toList())
                } catch (e: Exception) {
                    // Handle the exception
                    Log.e(TAG, "Error querying channels: $e")
                    ATVChannelResult(channels = listOf())
                }
            }
        }

        /**
         * Returns false right away when the permission is missing, even though the request it
         * starts is still pending. The user's answer arrives later through the activity's
         * permission result callback with request code 100.
         */
        @SuppressLint("NewApi")
        internal fun requestReadListingsPermission(context: Context, activity: Activity): Boolean {
            if (ContextCompat.checkSelfPermission(context, TvContract.PERMISSION_READ_TV_LISTINGS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                val permissions = arrayOf(TvContract.PERMISSION_READ_TV_LISTINGS)
                ActivityCompat.requestPermissions(activity, permissions, 100)
                return false
            }
            return true
        }

        /**
         * Builds a channel URI for the input, using the passthrough form for passthrough inputs,
         * and opens it in a new task. The activity must be non-null, because !! throws on a null
         * activity.
         */
        internal fun openChannel(context: Context, activity: Activity?, inputID: String, passthrough: Boolean) {
             val uri: Uri = if (passthrough) {
                TvContract.buildChannelUriForPassthroughInput(inputID)
            } else {
                TvContract.buildChannelsUriForInput(inputID)            
            }
            val channelIntent = Intent(
                Intent.ACTION_VIEW,
                uri
            )
            channelIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Starts the activity only when something can handle the URI, so an unhandled input is
            // skipped with no error.
            if (channelIntent.resolveActivity(activity?.packageManager!!) != null) {
                context.startActivity(channelIntent)
            }
        }

    }
}
