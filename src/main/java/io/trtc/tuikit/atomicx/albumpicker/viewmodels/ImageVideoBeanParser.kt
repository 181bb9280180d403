/*
 * Turns MediaStore query rows into album beans: parse walks a cursor row by row and hands each row
 * to parseImage or parseVideo, depending on one flag that applies to the whole cursor. Each helper
 * looks up its columns by name and copies only those present, so a narrower projection leaves the
 * other bean fields at their defaults. The cursor is only read and moved, never closed, so the
 * caller keeps ownership of it.
 */
package io.trtc.tuikit.atomicx.albumpicker.viewmodels

import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import io.trtc.tuikit.atomicx.albumpicker.model.BaseBean
import io.trtc.tuikit.atomicx.albumpicker.model.ImageBean
import io.trtc.tuikit.atomicx.albumpicker.model.VideoBean

internal object ImageVideoBeanParser {
    /**
     * Reading starts from the cursor's current position via moveToNext, so rows the caller has
     * already passed are skipped; a null cursor yields an empty list.
     */
    fun parse(cursor: Cursor?, isVideo: Boolean): List<BaseBean> {
        val result: MutableList<BaseBean> = ArrayList()
        if (null != cursor) {
            while (cursor.moveToNext()) {
                result.add(if (isVideo) parseVideo(cursor) else parseImage(cursor))
            }
        }
        return result
    }

    private fun parseImage(cursor: Cursor): ImageBean {
        val imageBean = ImageBean()
        val dateAddedColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)
        val bucketDisplayColumn = cursor.getColumnIndex(
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        )
        val idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID)
        // getColumnIndex returns -1 when the projection lacks the column; a null bucket name is
        // stored as "0" rather than null.
        if (bucketDisplayColumn != -1) {
            val name = cursor.getString(bucketDisplayColumn)
            imageBean.bucketName = name ?: "0"
        }
        if (dateAddedColumn != -1) {
            imageBean.addTime = cursor.getLong(dateAddedColumn)
        }
        // The content URI is built from the row id, e.g. id 42 gives the external images URI with
        // "/42" appended.
        if (idColumn != -1) {
            imageBean.id = cursor.getInt(idColumn)
            imageBean.uri = Uri.withAppendedPath(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageBean.id.toString()
            )
        }
        return imageBean
    }

    private fun parseVideo(cursor: Cursor): VideoBean {
        val videoBean = VideoBean()
        val dataColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
        val dateAddedColumn = cursor.getColumnIndex(MediaStore.Video.Media.DATE_ADDED)
        val bucketDisplayColumn = cursor.getColumnIndex(
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        )
        // This column is looked up by its literal name and skipped like the others when absent.
        val packColumn = cursor.getColumnIndex("owner_package_name")
        val durationColumn = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)
        val idColumn = cursor.getColumnIndex(MediaStore.Video.Media._ID)
        if (dataColumn != -1) {
            videoBean.path = cursor.getString(dataColumn)
        }
        if (bucketDisplayColumn != -1) {
            val name = cursor.getString(bucketDisplayColumn)
            videoBean.bucketName = name ?: "0"
        }
        if (dateAddedColumn != -1) {
            videoBean.addTime = cursor.getLong(dateAddedColumn)
        }
        if (packColumn != -1) {
            videoBean.ownPackageName = cursor.getString(packColumn)
        }
        // Video URIs follow the same id rule, but under the external video URI.
        if (idColumn != -1) {
            videoBean.id = cursor.getInt(idColumn)
            videoBean.uri = Uri.withAppendedPath(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                videoBean.id.toString()
            )
        }
        if (durationColumn != -1) {
            videoBean.duration = cursor.getInt(durationColumn)
        }
        return videoBean
    }
}
