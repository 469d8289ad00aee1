// Stand-in for the TV-provider client library androidx.tvprovider (no registry here serves it):
// Channel, PreviewProgram and WatchNextProgram, each with its projection and a reader of one cursor
// row by android.media.tv.TvContract column names.
package androidx.tvprovider.media.tv

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.media.tv.TvContentRating
import android.media.tv.TvContract
import android.net.Uri
import android.provider.BaseColumns

/** One cursor row, read by column name. */
open class TvRow(cursor: Cursor) {
    private val values = ContentValues().also { DatabaseUtils.cursorRowToContentValues(cursor, it) }

    protected fun text(column: String): String? = values.getAsString(column)
    protected fun uri(column: String): Uri? = text(column)?.let(Uri::parse)
    protected fun long(column: String): Long? = values.getAsLong(column)
    protected fun int(column: String): Int? = values.getAsInteger(column)
    protected fun flag(column: String): Boolean = values.getAsBoolean(column) ?: false
    protected fun list(column: String): List<String>? = text(column)?.split(",")
}

class Channel(cursor: Cursor) : TvRow(cursor) {
    /**
     * This is read as the stored text, such as "-16777216", whereas androidx.tvprovider's Channel
     * gives the app link color as an int.
     */
    val appLinkColor get() = text(TvContract.Channels.COLUMN_APP_LINK_COLOR)
    val displayName get() = text(TvContract.Channels.COLUMN_DISPLAY_NAME)
    val appLinkIconUri get() = text(TvContract.Channels.COLUMN_APP_LINK_ICON_URI)
    /**
     * A row without _ID gives 0 here, whereas androidx.tvprovider returns -1 for a missing channel
     * id.
     */
    val id: Long get() = long(BaseColumns._ID) ?: 0
    val packageName get() = text(TvContract.Channels.COLUMN_PACKAGE_NAME)
    val type get() = text(TvContract.Channels.COLUMN_TYPE)
    val isBrowsable get() = flag(TvContract.Channels.COLUMN_BROWSABLE)

    companion object {
        val PROJECTION = arrayOf(
            BaseColumns._ID, TvContract.Channels.COLUMN_APP_LINK_COLOR, TvContract.Channels.COLUMN_DISPLAY_NAME,
            TvContract.Channels.COLUMN_APP_LINK_ICON_URI, TvContract.Channels.COLUMN_PACKAGE_NAME,
            TvContract.Channels.COLUMN_TYPE, TvContract.Channels.COLUMN_BROWSABLE,
        )

        fun fromCursor(cursor: Cursor) = Channel(cursor)
    }
}

/** The columns that preview and watch-next programs share, in the order of the properties below. */
val programColumns = arrayOf(
    BaseColumns._ID, "package_name", "start_time_utc_millis", "end_time_utc_millis", "title", "type",
    "short_description", "long_description", "audio_language", "canonical_genre", "content_rating",
    "episode_display_number", "episode_title", "internal_provider_id", "internal_provider_flag1",
    "internal_provider_flag2", "internal_provider_flag3", "internal_provider_flag4", "preview_video_uri",
    "preview_audio_uri", "duration_millis", "transient", "last_playback_position_millis", "review_rating",
    "review_rating_style", "searchable", "season_display_number", "season_title", "series_id",
    "thumbnail_uri", "poster_thumbnail_aspect_ratio", "poster_art_uri", "poster_art_aspect_ratio",
    "logo_uri", "availability", "starting_price", "offer_price", "release_date", "item_count", "live",
    "interaction_type", "interaction_count", "author", "browsable", "content_id", "genre",
    "video_height", "video_width", "intent_uri",
)

open class BasePreviewProgram(cursor: Cursor) : TvRow(cursor) {
    // A missing _ID gives 0 here, where the library's programs return -1. The same holds for
    // channelId in PreviewProgram.
    val id: Long get() = long(BaseColumns._ID) ?: 0
    val packageName get() = text("package_name")
    val startTimeUtcMillis: Long get() = long("start_time_utc_millis") ?: 0
    val endTimeUtcMillis get() = long("end_time_utc_millis")
    val title get() = text("title")
    val type get() = int("type")
    val description get() = text("short_description")
    val longDescription get() = text("long_description")
    // This gives a List split on commas, where the library's programs return a String array.
    val audioLanguages get() = list("audio_language")
    val canonicalGenres get() = text("canonical_genre")?.let { TvContract.Programs.Genres.decode(it) }
    val contentRatings get() = list("content_rating")?.map { TvContentRating.unflattenFromString(it) }
    val episodeNumber get() = text("episode_display_number")
    val episodeTitle get() = text("episode_title")
    val internalProviderId get() = text("internal_provider_id")
    val internalProviderFlag1 get() = long("internal_provider_flag1")
    val internalProviderFlag2 get() = long("internal_provider_flag2")
    val internalProviderFlag3 get() = long("internal_provider_flag3")
    val internalProviderFlag4 get() = long("internal_provider_flag4")
    val previewVideoUri get() = uri("preview_video_uri")
    val previewAudioUri get() = uri("preview_audio_uri")
    val durationMillis: Int get() = int("duration_millis") ?: 0
    val isTransient get() = flag("transient")
    val lastPlaybackPositionMillis: Int get() = int("last_playback_position_millis") ?: 0
    val reviewRating get() = text("review_rating")
    val reviewRatingStyle get() = int("review_rating_style")
    val isSearchable get() = flag("searchable")
    val seasonNumber get() = text("season_display_number")
    val seasonTitle get() = text("season_title")
    val seriesId get() = text("series_id")
    val thumbnailUri get() = uri("thumbnail_uri")
    val thumbnailAspectRatio get() = int("poster_thumbnail_aspect_ratio")
    val posterArtUri get() = uri("poster_art_uri")
    val posterArtAspectRatio: Int get() = int("poster_art_aspect_ratio") ?: 0
    val logoUri get() = uri("logo_uri")
    val availability get() = int("availability")
    val startingPrice get() = text("starting_price")
    val offerPrice get() = text("offer_price")
    val releaseDate get() = text("release_date")
    val itemCount: Int get() = int("item_count") ?: 0
    val isLive get() = flag("live")
    val interactionType: Int get() = int("interaction_type") ?: 0
    val interactionCount: Long get() = long("interaction_count") ?: 0
    val author get() = text("author")
    val isBrowsable get() = flag("browsable")
    val contentId get() = text("content_id")
    val genre get() = text("genre")
    val videoHeight: Int get() = int("video_height") ?: 0
    val videoWidth: Int get() = int("video_width") ?: 0
    val intentUri get() = uri("intent_uri")
}

class PreviewProgram(cursor: Cursor) : BasePreviewProgram(cursor) {
    val channelId: Long get() = long(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) ?: 0
    val weight get() = int(TvContract.PreviewPrograms.COLUMN_WEIGHT)

    companion object {
        val PROJECTION = programColumns + TvContract.PreviewPrograms.COLUMN_CHANNEL_ID + TvContract.PreviewPrograms.COLUMN_WEIGHT

        fun fromCursor(cursor: Cursor) = PreviewProgram(cursor)
    }
}

class WatchNextProgram(cursor: Cursor) : BasePreviewProgram(cursor) {
    val lastEngagementTimeUtcMillis: Long get() = long(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS) ?: 0

    companion object {
        val PROJECTION = programColumns + TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS

        fun fromCursor(cursor: Cursor) = WatchNextProgram(cursor)
    }
}
