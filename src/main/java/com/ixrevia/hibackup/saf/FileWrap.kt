/*
 * Wraps either a plain File or a DocumentFile and exposes the same display values for both. Each
 * accessor uses file when it is set, otherwise doc, and otherwise an empty default such as "",
 * Uri.EMPTY or time zero.
 */
package com.ixrevia.hibackup.saf

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.utils.FileUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class FileWrap(
        val file: File? = null,
        val doc: DocumentFile? = null
) {

    fun isDir(): Boolean {
        return file?.isDirectory == true || doc?.isDirectory == true
    }

    fun name() = file?.name ?: doc?.name ?: ""

    fun uri() = file?.let { Uri.fromFile(file) } ?: doc?.uri ?: Uri.EMPTY

    /**
     * The time uses the default locale. With neither source set it shows the time for epoch zero.
     */
    fun mTime() = SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(file?.lastModified() ?: doc?.lastModified() ?: 0))

    /**
     * A directory shows an empty size. When neither source is set, the size is formatted from zero
     * bytes.
     */
    fun size() = when {
        file?.isDirectory == true || doc?.isDirectory == true -> ""
        file != null -> FileUtil.formatFromSizeByByte(file.length().toFloat())
        doc != null -> FileUtil.formatFromSizeByByte(doc.length().toFloat())
        else -> FileUtil.formatFromSizeByByte(0f)
    }


}
