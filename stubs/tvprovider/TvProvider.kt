// Stand-in for the system TV provider (authority android.media.tv), which Robolectric lacks. It
// keeps the rows inserted into channel, preview_program and watch_next_program, answers a query
// with the asked projection (up to the asked limit), and notifies observers of the inserted
// row's URI. Register it with
// Robolectric.setupContentProvider(TvProvider::class.java, "android.media.tv").
package tvprovider

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.BaseColumns

class TvProvider : ContentProvider() {
    private val tables = mutableMapOf<String, MutableList<ContentValues>>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val rows = tables.getOrPut(uri.lastPathSegment!!) { mutableListOf() }
        val row = ContentValues(values)
        if (!row.containsKey(BaseColumns._ID)) {
            row.put(BaseColumns._ID, rows.size + 1L)
        }
        rows.add(row)
        val rowUri = ContentUris.withAppendedId(uri, row.getAsLong(BaseColumns._ID))
        context!!.contentResolver.notifyChange(rowUri, null)
        return rowUri
    }

    /** Answers with the asked projection, honouring ContentResolver.QUERY_ARG_LIMIT. */
    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        val limit = queryArgs?.getInt(ContentResolver.QUERY_ARG_LIMIT, Int.MAX_VALUE) ?: Int.MAX_VALUE
        val cursor = MatrixCursor(projection)
        tables[uri.lastPathSegment].orEmpty().take(limit).forEach { row -> cursor.addRow(projection!!.map { row.get(it) }) }
        return cursor
    }

    /**
     * Selection and sort order are ignored here, while the real TV provider filters and sorts.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        query(uri, projection, null, null)

    /**
     * Changes nothing and returns 0, where the real TV provider updates the matching rows.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    /**
     * Likewise deletes nothing and returns 0.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null
}
