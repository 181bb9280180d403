/*
 * Backs the MediaStore authority with an in-memory SQLite database that holds an images table and
 * a video table, so ContentResolver calls on the image and video content URIs reach real tables.
 * install registers the provider. Inserts return the URI with the new row id, and queries pass
 * projection, selection and sort order straight to SQLite. Delete and update change nothing.
 */
package io.trtc.tuikit.atomicx.albumpicker

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import org.robolectric.Robolectric

/**
 * The device's MediaStore, for the example and the tests: images and videos kept in SQLite under
 * the "media" authority, queried the way a device answers (projection, selection, sort order).
 */
class DeviceMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null path makes an in-memory database, so every install starts empty.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, date_added INTEGER)")
        db.execSQL(
            "CREATE TABLE video (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, " +
                "date_added INTEGER, duration INTEGER, owner_package_name TEXT)"
        )
        return true
    }

    /** content://media/external/images/media and content://media/external/video/media. */
    private fun table(uri: Uri) = uri.pathSegments[1]

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
        db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    /**
     * The appended id is the SQLite row id, e.g. .../images/media/1 for the first photo inserted.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert(table(uri), null, values))

    override fun getType(uri: Uri) = if (table(uri) == "video") "video/mp4" else "image/jpeg"

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        fun install(): DeviceMediaStore = Robolectric.setupContentProvider(DeviceMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
