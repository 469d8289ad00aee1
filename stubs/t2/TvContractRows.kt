// Stand-in for the TV-provider client library that the TV-listing code calls under short names
// (no registry here serves it): the content URIs of android.media.tv.TvContract, projections, and
// readers of one cursor row by TvContract column names.
package t2

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.media.tv.TvContentRating
import android.media.tv.TvContract
import android.net.Uri
import android.provider.BaseColumns

object f_2 {
    val a: Uri = TvContract.Channels.CONTENT_URI
}

object g_2 {
    val a: Uri = TvContract.PreviewPrograms.CONTENT_URI
}

object i_2 {
    val a: Uri = TvContract.WatchNextPrograms.CONTENT_URI
}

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

class c_2(cursor: Cursor) : TvRow(cursor) {
    fun b() = text(TvContract.Channels.COLUMN_APP_LINK_COLOR)
    fun c() = text(TvContract.Channels.COLUMN_DISPLAY_NAME)
    fun d() = text(TvContract.Channels.COLUMN_APP_LINK_ICON_URI)
    fun e(): Long = long(BaseColumns._ID) ?: 0
    fun f() = text(TvContract.Channels.COLUMN_PACKAGE_NAME)
    fun h() = text(TvContract.Channels.COLUMN_TYPE)
    fun i() = flag(TvContract.Channels.COLUMN_BROWSABLE)

    companion object {
        val b = arrayOf(
            BaseColumns._ID, TvContract.Channels.COLUMN_APP_LINK_COLOR, TvContract.Channels.COLUMN_DISPLAY_NAME,
            TvContract.Channels.COLUMN_APP_LINK_ICON_URI, TvContract.Channels.COLUMN_PACKAGE_NAME,
            TvContract.Channels.COLUMN_TYPE, TvContract.Channels.COLUMN_BROWSABLE,
        )

        fun a(cursor: Cursor) = c_2(cursor)
    }
}

/** The columns that preview and watch-next programs share, in the order of the getters below. */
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

open class ProgramRow(cursor: Cursor) : TvRow(cursor) {
    fun g(): Long = long(BaseColumns._ID) ?: 0
    fun m() = text("package_name")
    fun S(): Long = long("start_time_utc_millis") ?: 0
    fun E() = long("end_time_utc_millis")
    fun v() = text("title")
    fun V() = int("type")
    fun d() = text("short_description")
    fun l() = text("long_description")
    fun a() = list("audio_language")
    fun b() = text("canonical_genre")?.let { TvContract.Programs.Genres.decode(it) }
    fun c() = list("content_rating")?.map { TvContentRating.unflattenFromString(it) }
    fun e() = text("episode_display_number")
    fun f() = text("episode_title")
    fun J() = text("internal_provider_id")
    fun h() = long("internal_provider_flag1")
    fun i() = long("internal_provider_flag2")
    fun j() = long("internal_provider_flag3")
    fun k() = long("internal_provider_flag4")
    fun Q() = uri("preview_video_uri")
    fun P() = uri("preview_audio_uri")
    fun D(): Int = int("duration_millis") ?: 0
    fun Y() = flag("transient")
    fun L(): Int = int("last_playback_position_millis") ?: 0
    fun p() = text("review_rating")
    fun q() = int("review_rating_style")
    fun y() = flag("searchable")
    fun r() = text("season_display_number")
    fun s() = text("season_title")
    fun t() = text("series_id")
    fun u() = uri("thumbnail_uri")
    fun U() = int("poster_thumbnail_aspect_ratio")
    fun n() = uri("poster_art_uri")
    fun O(): Int = int("poster_art_aspect_ratio") ?: 0
    fun M() = uri("logo_uri")
    fun B() = int("availability")
    fun T() = text("starting_price")
    fun N() = text("offer_price")
    fun R() = text("release_date")
    fun K(): Int = int("item_count") ?: 0
    fun X() = flag("live")
    fun I(): Int = int("interaction_type") ?: 0
    fun H(): Long = long("interaction_count") ?: 0
    fun A() = text("author")
    fun W() = flag("browsable")
    fun C() = text("content_id")
    fun F() = text("genre")
    fun w(): Int = int("video_height") ?: 0
    fun x(): Int = int("video_width") ?: 0
    fun G() = uri("intent_uri")
}

/** A preview program: b0 is its channel id, c0 its weight. */
class e_2(cursor: Cursor) : ProgramRow(cursor) {
    fun b0(): Long = long(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) ?: 0
    fun c0() = int(TvContract.PreviewPrograms.COLUMN_WEIGHT)

    companion object {
        val d = programColumns + TvContract.PreviewPrograms.COLUMN_CHANNEL_ID + TvContract.PreviewPrograms.COLUMN_WEIGHT

        fun a0(cursor: Cursor) = e_2(cursor)
    }
}

/** A watch-next program: b0 is its last engagement time. */
class k_2(cursor: Cursor) : ProgramRow(cursor) {
    fun b0(): Long = long(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS) ?: 0

    companion object {
        val d = programColumns + TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS

        fun a0(cursor: Cursor) = k_2(cursor)
    }
}
