package com.ixrevia.hibackup

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.webkit.MimeTypeMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Files

/**
 * The device's part that Robolectric leaves out, for tests and the start: a primary shared storage,
 * and USB drives plugged in as Android shows them (a removable StorageVolume, a UsbDevice, and the
 * drive's files served through SAF by the external storage documents provider).
 */
object Device {
    const val AUTHORITY = "com.android.externalstorage.documents"

    /**
     * The phone's shared storage, mounted, as Environment.getExternalStorageDirectory(): under /storage/
     * as on a device (the app keeps only media under /storage/ and reads the path once per JVM into
     * statics), so one folder per test JVM, removed at exit and emptied here for each test. StatFs
     * gives the real sizes of the disk it lives on.
     */
    fun storage(): File {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED)
        ShadowEnvironment.addExternalDir("emulated-0")
        val dir = File(System.getProperty("hibackup.storage") ?: "/storage/emulated/${ProcessHandle.current().pid()}".also {
            System.setProperty("hibackup.storage", it)
            Runtime.getRuntime().addShutdownHook(Thread { File(it).deleteRecursively() })
        })
        dir.deleteRecursively()
        dir.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(dir.toPath())
        realStats(dir)
        return dir
    }

    /** StatFs of [dir]: the real sizes of the disk it lives on. */
    private fun realStats(dir: File) {
        fun blocks(bytes: Long) = (bytes / ShadowStatFs.BLOCK_SIZE).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        ShadowStatFs.registerStats(dir, blocks(dir.totalSpace), blocks(dir.freeSpace), blocks(dir.usableSpace))
    }

    /** Plugs in a drive named [uuid]; returns its folder. */
    fun plugUsb(uuid: String = "1A2B-3C4D"): File {
        val app = RuntimeEnvironment.getApplication()
        val dir = Files.createTempDirectory("usb-$uuid").toFile()
        Robolectric.buildContentProvider(UsbDrives::class.java).create(ProviderInfo().apply { authority = AUTHORITY })
        UsbDrives.roots[uuid] = dir
        realStats(dir)
        val volume = StorageVolumeBuilder(uuid, dir, "USB $uuid", UserHandle.getUserHandleForUid(Process.myUid()), "mounted")
            .setIsRemovable(true).setIsPrimary(false).setFsUuid(uuid).build()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
        val device = UsbDevice.Builder("/dev/bus/usb/001/00${UsbDrives.roots.size}", 0x0781, 0x5581, 0, 0, 0, "Maker", "Drive", "1.0",
            arrayOf<UsbConfiguration>(), uuid, false, false, false, false, false).build(android.hardware.usb.IUsbSerialReader.Default())
        shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(device, true)
        return dir
    }

    /** The tree that the system's folder picker hands back when the user grants the drive [uuid]. */
    fun tree(uuid: String = "1A2B-3C4D"): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "$uuid:")
}

/**
 * Serves each plugged drive's folder through the documents protocol (query, openFile, and the
 * create/delete/rename calls of DocumentsContract); document ids are "<uuid>:<path inside the drive>".
 */
class UsbDrives : ContentProvider() {
    companion object { val roots = LinkedHashMap<String, File>() }

    private fun file(id: String): File {
        val root = roots[id.substringBefore(':')] ?: throw FileNotFoundException(id)
        val rest = id.substringAfter(':')
        return if (rest.isEmpty()) root else File(root, rest)
    }

    private fun id(f: File): String {
        val (uuid, root) = roots.entries.first { f.absolutePath.startsWith(it.value.absolutePath) }
        return uuid + ":" + f.absolutePath.removePrefix(root.absolutePath).trimStart('/')
    }

    /** As the system's storage provider does, a name already taken becomes "name (1).ext". */
    private fun unique(dir: File, name: String): File {
        val base = name.substringBeforeLast('.')
        val ext = name.removePrefix(base)
        var to = File(dir, name)
        var n = 1
        while (to.exists()) to = File(dir, "$base (${n++})$ext")
        return to
    }

    private fun uriLike(uri: Uri, f: File): Uri = DocumentsContract.buildDocumentUriUsingTree(uri, id(f))

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val c = MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS))
        val f = file(DocumentsContract.getDocumentId(uri))
        val rows = if (uri.lastPathSegment == "children") f.listFiles()?.sortedBy { it.name }.orEmpty() else listOfNotNull(f.takeIf { it.exists() })
        for (r in rows) {
            val dir = r.isDirectory
            val mime = if (dir) Document.MIME_TYPE_DIR else MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(r.extension.lowercase()) ?: "application/octet-stream"
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(r)).add(Document.COLUMN_DISPLAY_NAME, r.name)
                .add(Document.COLUMN_SIZE, r.length()).add(Document.COLUMN_LAST_MODIFIED, r.lastModified())
                .add(Document.COLUMN_MIME_TYPE, mime).add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE or
                    Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_RENAME or (if (dir) Document.FLAG_DIR_SUPPORTS_CREATE else 0))
        }
        return c
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val uri = extras!!.getParcelable<Uri>(DocumentsContract.EXTRA_URI)!!
        val f = file(DocumentsContract.getDocumentId(uri))
        val out = Bundle()
        when (method) {
            "android:createDocument" -> {
                val to = unique(f, extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
                // as the system's provider does, a document that cannot be made fails the call
                if (!(if (extras.getString(Document.COLUMN_MIME_TYPE) == Document.MIME_TYPE_DIR) to.mkdirs() else to.createNewFile()))
                    throw IllegalStateException("cannot create " + to.name)
                out.putParcelable(DocumentsContract.EXTRA_URI, uriLike(uri, to))
            }
            "android:deleteDocument" -> if (!f.deleteRecursively()) throw FileNotFoundException(f.path)
            "android:renameDocument" -> {
                val to = unique(f.parentFile!!, extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
                if (!f.renameTo(to)) throw IllegalStateException("cannot rename " + f.name)
                out.putParcelable(DocumentsContract.EXTRA_URI, uriLike(uri, to))
            }
            else -> throw UnsupportedOperationException(method)
        }
        return out
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
