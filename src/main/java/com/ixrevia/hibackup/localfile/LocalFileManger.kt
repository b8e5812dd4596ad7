/*
 * Turns a directory's visible entries into a sorted list of LocalFileItem objects, first deleting
 * any entry whose name contains ".hiBackTemp". It also sums sizes recursively across a directory
 * tree.
 */
package com.ixrevia.hibackup.localfile

import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.utils.ToolUtils
import java.io.File

object LocalFileManger {

    /**
     * Returns an empty list for a non-directory or on any exception. When type is "choose_path"
     * and SAFOpBoard.from is From.Local, it also drops entries whose path matches a file in
     * SAFOpBoard.opLocalFiles.
     */
    fun getLocalFileList(file: File,type:String = "default"): ArrayList<LocalFileItem> {
        try {
            if (file.isDirectory) {
                val files = file.listFiles()
                // Remove leftover temporary backup files
                files?.forEach {
                    if (it.name.contains(".hiBackTemp")) {
                        it.delete()
                    }
                }
                // Deletion runs before this filter, so the exists() check drops the entries just
                // removed, along with dot-prefixed names.
                var listfile = files?.toList()?.filter { !it.name.startsWith(".") && it.exists() }
                if (type == "choose_path" && SAFOpBoard.from == From.Local){
                    listfile = listfile?.filter { listed -> SAFOpBoard.opLocalFiles.none { it.file.path == listed.path } }
                }
                // false sorts before true, so directories come first. Ties are then ordered by
                // ToolUtils.getPingYin of the name.
                listfile = listfile?.sortedWith(compareBy({
                    !it.isDirectory
                }, { ToolUtils.getPingYin(it.name) }))
                val mDatas = ArrayList<LocalFileItem>()
                listfile?.forEach {
                    val item = LocalFileItem()
                    item.file = it
                    mDatas.add(item)
                }
                return mDatas
            } else {
                return arrayListOf<LocalFileItem>()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return arrayListOf<LocalFileItem>()
        }
    }
    @JvmStatic
    fun getLocalFileSize(file: File): Long {
        // A directory adds its own length() to its children's recursive totals, and a null
        // listFiles counts as 0. For example, 4096 plus files of 10 and 20 gives 4126.
        return if (file.isDirectory) {
            val size = file.length()
            size + (file.listFiles()?.sumOf { getLocalFileSize(it) } ?: 0L)
        } else {
            file.length()
        }
    }
}
