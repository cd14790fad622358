// Stand-in for the phone's media store (authority "media"), which Robolectric lacks: image rows in
// SQLite and a file per row; rows still pending stay out of queries, as on the phone.
package com.jalnobex.focusfusion.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Images.Media
import java.io.File
import java.io.FileNotFoundException

class StubMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE images (${Media._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "${Media.DISPLAY_NAME} TEXT, ${Media.MIME_TYPE} TEXT, ${Media.RELATIVE_PATH} TEXT, " +
            "${Media.IS_PENDING} INTEGER NOT NULL DEFAULT 0, ${Media.DATA} TEXT, ${Media.DATE_ADDED} INTEGER)")
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        // The phone fills date_added (seconds) itself when the app gives none.
        if (!row.containsKey(Media.DATE_ADDED)) row.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        val id = db.insertOrThrow("images", null, row)
        if (row.getAsString(Media.DATA) == null) {
            val file = File(context!!.filesDir, "media/$id.jpg").apply { parentFile!!.mkdirs() }
            db.update("images", ContentValues().apply { put(Media.DATA, file.path) }, "${Media._ID} = ?", arrayOf("$id"))
        }
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id)
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor {
        val (where, args) = where(uri, selection, selectionArgs, "${Media.IS_PENDING} = 0")
        return db.query("images", projection, where, args, null, null, sortOrder)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        return db.update("images", values, where, args)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = where(uri, selection, selectionArgs)
        db.query("images", arrayOf(Media.DATA), where, args, null, null, null).use {
            while (it.moveToNext()) File(it.getString(0)).delete()
        }
        return db.delete("images", where, args)
    }

    override fun getType(uri: Uri): String? = value(uri, Media.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = value(uri, Media.DATA) ?: throw FileNotFoundException("No row for $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    /** One column of the row that [uri] names, pending or not. */
    private fun value(uri: Uri, column: String): String? {
        val (where, args) = where(uri, null, null)
        return db.query("images", arrayOf(column), where, args, null, null, null).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /** The row of a row uri (…/media/<id>) and the caller's own selection, its args passed through. */
    private fun where(uri: Uri, selection: String?, selectionArgs: Array<String>?, vararg more: String):
            Pair<String?, Array<String>> {
        val parts = more.toMutableList()
        val args = mutableListOf<String>()
        if (uri.pathSegments.size > 3) {
            parts += "${Media._ID} = ?"
            args += uri.lastPathSegment!!
        }
        if (selection != null) {
            parts += "($selection)"
            args += selectionArgs.orEmpty()
        }
        return parts.joinToString(" AND ").ifEmpty { null } to args.toTypedArray()
    }
}
