package com.ixrevia.hibackup

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import org.robolectric.Robolectric
import java.io.File

/**
 * The device's MediaStore, which Robolectric leaves out: a provider at authority "media" over an
 * in-memory table of the files it was told about (as the media scanner would index them). It answers
 * content://media/external/{images,video,audio}/media[/id] and content://media/external/file[/id]
 * with the app's projection, selection, arguments and sort order; insert indexes the file at _data.
 * Use: val phone = MediaStoreFixture.install(), then add(file) for each file, or scan() for all.
 * The app also needs READ_EXTERNAL_STORAGE granted to read it.
 */
object MediaStoreFixture {
    private var provider: MediaProvider? = null

    /** Gives the device its storage (Device.storage()) and a MediaStore; returns the storage. */
    fun install(): File {
        val dir = Device.storage()
        provider = Robolectric.buildContentProvider(MediaProvider::class.java)
            .create(ProviderInfo().apply { authority = "media" }).get()
        return dir
    }

    /** Indexes [file] (it must exist); returns its content Uri. */
    fun add(file: File): Uri = provider!!.index(file)

    /** Indexes every file under [dir] (by default the whole storage). */
    fun scan(dir: File = Environment.getExternalStorageDirectory()) {
        dir.walkTopDown().filter { it.isFile }.forEach { add(it) }
    }
}

class MediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT," +
            " title TEXT, mime_type TEXT, media_type INTEGER, bucket_id TEXT, bucket_display_name TEXT, _size INTEGER," +
            " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, duration INTEGER, artist TEXT)")
        return true
    }

    fun index(f: File): Uri {
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.extension.lowercase())
        val type = when (mime?.substringBefore('/')) { "image" -> 1; "audio" -> 2; "video" -> 3; else -> 0 }
        val parent = f.absoluteFile.parentFile!!
        val v = ContentValues().apply {
            put("_data", f.absolutePath); put("_display_name", f.name); put("title", f.nameWithoutExtension)
            put("mime_type", mime); put("media_type", type); put("_size", f.length())
            put("bucket_id", parent.absolutePath.lowercase().hashCode().toString()); put("bucket_display_name", parent.name)
            put("date_added", System.currentTimeMillis() / 1000); put("date_modified", f.lastModified() / 1000)
            if (type == 1 || type == 3) put("datetaken", f.lastModified())
            if (type == 2 || type == 3) put("duration", 0)
            if (type == 2) put("artist", "<unknown>")
        }
        val id = db.insertWithOnConflict("files", null, v, SQLiteDatabase.CONFLICT_REPLACE)
        return ContentUris.withAppendedId(uriOf(type), id)
    }

    private fun uriOf(type: Int): Uri = Uri.parse("content://media/external/" +
        when (type) { 1 -> "images/media"; 2 -> "audio/media"; 3 -> "video/media"; else -> "file" })

    /** The rows a Uri stands for, as a WHERE clause. */
    private fun where(uri: Uri, selection: String?): String {
        val seg = uri.pathSegments
        val conds = ArrayList<String>()
        when (seg.getOrNull(1)) {
            "images" -> conds.add("media_type=1")
            "audio" -> conds.add("media_type=2")
            "video" -> conds.add("media_type=3")
            "file" -> {}
            else -> throw IllegalArgumentException("Unknown URI $uri")
        }
        seg.lastOrNull()?.toLongOrNull()?.let { conds.add("_id=$it") }
        if (!selection.isNullOrEmpty()) conds.add("($selection)")
        return conds.joinToString(" AND ")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
        db.query("files", projection?.let { arrayOf(*it) }, where(uri, selection), selectionArgs?.let { arrayOf(*it) }, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = values?.getAsString("_data")?.let { File(it) }?.takeIf { it.exists() }?.let { index(it) }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        db.delete("files", where(uri, selection), selectionArgs?.let { arrayOf(*it) })

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        db.update("files", values, where(uri, selection), selectionArgs?.let { arrayOf(*it) })

    override fun getType(uri: Uri): String? = null
}
