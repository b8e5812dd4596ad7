/*
 * Copies, moves, lists, renames and deletes files between document-tree storage (DocumentFile,
 * reached through the content resolver) and plain java.io.File paths. Recursive tree walkers
 * recreate directories and call per-file workers, which stream data in 128 KiB chunks into a
 * hidden temporary name and rename it to the final name once it is complete; getUsbFileList
 * deletes leftover temporary entries when it lists a USB directory. Progress and outcome go
 * through shared state on SAFOpBoard: curSize grows per chunk, failNum counts failed files, and
 * the onceWrite and onceFile callbacks are posted to the main handler. Cancellation is checked
 * against SAFOpBoard's scope or job on every chunk, and handleError rethrows it so it unwinds the
 * whole walk, while other errors are logged and become false or null. backupFile stands apart and
 * uses the cancel flag and callBack instead.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.content.Context
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.backup.BackUpUtil
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.logger.XLog
import com.ixrevia.hibackup.utils.DocumentsUtils
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.getString
import com.socks.library.KLog
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object SAFManager {
    /**
     * 131072 bytes. Each per-file copy allocates one buffer of this size, so a 1,000,000-byte file
     * takes at least eight reads (seven full chunks of 131072 and a last one of 82496) and posts
     * at least eight onceWrite callbacks.
     */
    private const val buffer_size = 1024 * 128

    /**
     * A copied or moved local file whose name ends with this suffix, ignoring case, triggers the
     * contact-merge prompt in copyUsbToLocal and moveUsbToLocal.
     */
    const val VCF = ".sevcf"

    /**
     * Progress listener for backupFile only. Within this object no other method reads it.
     */
    @JvmStatic
    var callBack : SizeCallBack? = null

    /**
     * Cooperative stop flag read only by backupFile's copy loop. The coroutine-based copy methods
     * ignore it and rely on SAFOpBoard's job or scope instead.
     */
    @JvmStatic
    var cancel = false

    @JvmStatic
    fun getUsbFileList(usbFile:DocumentFile,type:String = "default"):List<USBFileItem>{
        try{
            return if(usbFile.isDirectory){
                val fileList = mutableListOf<USBFileItem>()
                usbFile.listFiles().toList().forEach {
                    // Each child gets a fresh item whose usbFile is set first, because
                    // BackUpUtil.getUsbFile is given both the child's URI and this item to build
                    // the entry that gets listed.
                    USBFileItem().let{ fileItem ->
                        fileItem.usbFile = it
                        val file=BackUpUtil.getUsbFile(fileItem.usbFile?.uri, fileItem)
                        fileList.add(file)
                        KLog.i(TAG,file)
                    }
                }
                // Any entry whose name contains TEMP is a leftover from an interrupted copy or
                // move. Such entries are deleted from storage here while still listed in fileList.
                fileList.forEach {
                    if (it.name?.contains(TEMP) == true){
                        it.usbFile?.delete()
                    }
                }
                // Entries without a name or with a leading dot are dropped. Temporary names from
                // makeTempName always start with ".", so they never reach the caller even if the
                // delete above failed.
                val filterList = fileList.filter { !it.name.isNullOrEmpty() && !it.name!!.startsWith(".") }
                when (type) {
                    "choose_path" -> {
                        if (SAFOpBoard.from == From.Usb) {
                            // Excludes every listed item whose path equals the path of an entry in
                            // SAFOpBoard.opUsbFiles. The path list is rebuilt for each item
                            // checked.
                            filterList.filter { !SAFOpBoard.opUsbFiles.map { it.path }.contains(it.path) }
                        } else {
                            filterList
                        }
                    }
                    else -> {
                        filterList
                    }
                }.sortedWith(compareBy<USBFileItem>(UsbNotDirectoryKey, UsbPinyinKey)).toMutableList()
            }else{
                mutableListOf()
            }
        }catch (e:Exception){
            handleError(e)
            return mutableListOf()
        }
    }

    //创建新的文件夹
    fun createNewFolder(dir : DocumentFile,name : String): DocumentFile? =
        try{
            dir.createDirectory(name)
        }catch (e:Exception){
            handleError(e)
            null
        }

    //重命名文件/文件夹
    fun rename(file : DocumentFile,name:String):Boolean{
        // Refuses the rename when the parent already holds an entry with the target name, so an
        // existing sibling is never overwritten. When parentFile is null this check is skipped and
        // renameTo decides alone.
        return try{
            val dir = file.parentFile
            if(dir?.findFile(name) != null){
                return false
            }
            file.renameTo(name)
        }catch (e:Exception){
            handleError(e)
            false
        }
    }

    //重命名文件/文件夹
    fun rename(file : File,name:String):File?{
        // The target keeps the same parent directory and only the last name changes. The new File
        // is returned only when DocumentsUtils reports success; otherwise the result is null.
        return try{
            val newFile = File(file.parent,name)
            if (DocumentsUtils.renameTo(HSApplication.mContext,file,newFile)){
                newFile
            }else null
        }catch (e:Exception){
            handleError(e)
            null
        }
    }

    @JvmStatic
    fun getUsbFileSize(usbFile:DocumentFile):Long{
        return try{
            if(usbFile.isDirectory){
                var total = usbFile.length()
                usbFile.listFiles().forEach {
                    total += getUsbFileSize(it)
                }
                total
            }else{
                usbFile.length()
            }
        }catch (e:Exception){
            handleError(e)
            0L
        }
    }

    @JvmStatic
    fun copyUsbToUsb(fromFile : DocumentFile,toDir : DocumentFile):Boolean{
        return try{
            if(fromFile.isDirectory){
                XLog.i(TAG,"fromFile.name : ${fromFile.name}")
                val name = fromFile.name ?: return false
                // If the directory cannot be created, the whole subtree is skipped, because its
                // children would have no destination.
                val newDir = (toDir.createDirectory(name) ?: run {
                    XLog.i(TAG,"make dir false")
                    return false
                })
                var isAllSuccess = true
                fromFile.listFiles().forEach {
                    if (!copyUsbToUsb(it,newDir)) isAllSuccess = false
                    XLog.i(TAG,"copyUsbToUsb文件 ${it.name}, $isAllSuccess")
                }
                isAllSuccess
            }else{
                val result = copyUsbFileToUsb(fromFile,toDir) !=null
                if (!result) SAFOpBoard.failNum++
                result
            }
        }catch (e:Exception){
            handleError(e)
            false
        }
    }

    @JvmStatic
    private fun copyUsbFileToUsb(fromFile : DocumentFile,toDir : DocumentFile) : DocumentFile?{
        // The copy is written under a temporary dot-prefixed name and renamed to the real name
        // only after the last byte, so an interrupted copy never leaves a partial file under the
        // final name. Example: "a.jpg" is written as ".a.jpg.hiBackTemp" and then renamed to
        // "a.jpg".
        return try{
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val contentResolver = HSApplication.mContext.contentResolver
            // The new document takes the source's MIME type from the content resolver, or an empty
            // string when the resolver reports none.
            val newFile = toDir.createFile(contentResolver.getType(fromFile.uri) ?: "",tempName) ?: return null
            XLog.i(TAG,"copyUsbFileToUsb from ${fromFile.uri.path} to ${toDir.uri.path}")
            val inputStream = contentResolver.openInputStream(fromFile.uri) ?: return null
            val outputStream = contentResolver.openOutputStream(newFile.uri) ?: return null
            val buffer = ByteArray(buffer_size)
            var length = -1
            while (inputStream.read(buffer).also { length = it } != -1) {
                // Throws a CancellationException when the operation's scope has been cancelled.
                // handleError rethrows it, so cancelling stops within one chunk and unwinds
                // through every recursive caller.
                SAFOpBoard.scope.ensureActive()
                outputStream.write(buffer, 0, length)
                // curSize is a running total shared by all files in the operation, and onceWrite
                // is posted after every chunk so that UI code on the main thread can read the
                // updated total.
                SAFOpBoard.curSize += length
                HSApplication.mainHandler.post {
                    SAFOpBoard.onceWrite?.invoke()
                }
            }
            inputStream.close()
            outputStream.close()
            // A failed rename returns null, which makes copyUsbToUsb count the file in failNum.
            if (!newFile.renameTo(name)) return null
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(null)
            }
            newFile
        }catch (e:Exception){
            handleError(e)
            // onceFile receives the exception on failure and null on success, so a listener can
            // tell the two cases apart per file.
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(e)
            }
            null
        }
    }

    @JvmStatic
    fun moveUsbToUsb(fromFile : DocumentFile,toDir : DocumentFile):Boolean{
        return try{
            if(fromFile.isDirectory){
                val name = fromFile.name ?: return false
                val newDir = toDir.createDirectory(name) ?: return false
                var isAllSuccess = true
                fromFile.listFiles().forEach {
                    if (!moveUsbToUsb(it,newDir))isAllSuccess = false
                    XLog.i(TAG,"moveUsbToUsb文件 ${it.name}")
                }
                isAllSuccess
            }else{
                val result = moveUsbFileToUsb(fromFile,toDir) != null
                if (!result) SAFOpBoard.failNum++
                result
            }
        }catch (e:Exception){
            handleError(e)
            false
        }
    }

    @JvmStatic
    fun moveUsbFileToUsb(fromFile : DocumentFile,toDir : DocumentFile) : DocumentFile?{
        return try{
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val contentResolver = HSApplication.mContext.contentResolver
            val newFile = toDir.createFile(contentResolver.getType(fromFile.uri) ?: "",tempName) ?: return null
            XLog.i(TAG,"moveUsbFileToUsb from ${fromFile.uri.path} to ${toDir.uri.path}")
            val inputStream = contentResolver.openInputStream(fromFile.uri) ?: return null
            val outputStream = contentResolver.openOutputStream(newFile.uri) ?: return null
            val buffer = ByteArray(buffer_size)
            var length = -1
            while (inputStream.read(buffer).also { length = it } != -1) {
                SAFOpBoard.scope.ensureActive()
                outputStream.write(buffer, 0, length)
                SAFOpBoard.curSize += length
                HSApplication.mainHandler.post {
                    SAFOpBoard.onceWrite?.invoke()
                }
            }
            inputStream.close()
            outputStream.close()
            if (!newFile.renameTo(name)) return null
            // The result of delete is ignored, so a source that cannot be removed still counts as
            // a successful move.
            fromFile.delete()
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(null)
            }
            newFile
        }catch (e:Exception){
            handleError(e)
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(e)
            }
            null
        }
    }


    /**
     * Suspends because a VCF file can require a dialog on the main thread. When a local directory
     * with the same name already exists, a non-clashing name from produceLocalFile is used, so
     * existing local folders are never merged into.
     */
    suspend fun copyUsbToLocal(fromFile : DocumentFile,toDir : File,activity:Activity):Boolean{
        return try{
            if(fromFile.isDirectory){
                val name = fromFile.name ?: return false
                var file = File(toDir,name)
                if (file.exists()){
                    file = produceLocalFile(fromFile,toDir)
                }

                // mkdirs goes through DocumentsUtils with the application context rather than
                // File.mkdirs, and a failure aborts the subtree.
                if (!DocumentsUtils.mkdirs(HSApplication.mContext,file)){
                    return false
                }

                var isAllSuccess = true
                fromFile.listFiles().forEach {
                    if (!copyUsbToLocal(it,file,activity))isAllSuccess = false
                    XLog.i(TAG,"copyUsbToLocal文件 ${it.name}")
                }
                isAllSuccess
            }else{
                val file = copyUsbFileToLocal(fromFile,toDir) ?: run{
                    SAFOpBoard.failNum++
                    return false
                }
                // Only a file whose name ends with VCF, ignoring case, and only when the activity
                // is a MainActivity, offers a contact merge. The choice comes from copyUsbAction,
                // which runs on Dispatchers.Main.
                if (file.name.endsWith(VCF, true) && activity is MainActivity) {
                    val action = withContext(Dispatchers.Main) {
                        copyUsbAction(file,activity)
                    }
                    if (action == VCFAction.Merge) {
                        val content = activity.layoutInflater.inflate(R.layout.contract_merge_dialog, null)
                        val textView = content.findViewById<TextView>(R.id.recovering_tv)
                        val dialog = withContext(Dispatchers.Main) {
                            copyUsbDialog(activity, content)
                        }
                        try {
                            // Merges contacts from the copied local file and reports progress as
                            // current and total counts. The label is updated on the UI thread, and
                            // only while the activity is still alive.
                            BackUpUtil.mergeContact(DocumentFile.fromFile(file)) { current, total ->
                                if (!activity.isDestroyed) {
                                    activity.runOnUiThread {
                                        textView.text = String.format(
                                            getString(R.string.recovering_contact),
                                            current,
                                            total
                                        )
                                    }
                                }
                            }
                            withContext(Dispatchers.Main) {
                                copyUsbSuccess(dialog)
                            }
                        } catch (e1: Exception) {
                            // A merge failure only switches the dialog to its failure state. The
                            // copy itself still counts as a success and the method returns true.
                            handleError(e1)
                            withContext(Dispatchers.Main) {
                                copyUsbFailure(dialog)
                            }
                        }
                    }
                }
                true
            }
        }catch (e:Exception){
            handleError(e)
            false
        }
    }

    /**
     * 目标位置已有同名文件时生成不重名的文件
     */
    fun produceLocalFile(fromFile : DocumentFile,toDir : File):File{
        // Delegates to FileUtil.createNewFile with the target directory and the source name to
        // obtain a local file whose name does not clash with anything in toDir.
        return FileUtil.createNewFile(toDir.path,fromFile.name)
    }

    fun produceLocalFile(fromFile : File,toDir : File):File{
        return FileUtil.createNewFile(toDir.path,fromFile.name)
    }

    @JvmStatic
    fun copyUsbFileToLocal(fromFile: DocumentFile, toDir: File): File? {
        return try {
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val contentResolver = HSApplication.mContext.contentResolver
            val newFile = File(toDir, tempName)
            // A temporary file left from an earlier interrupted run is removed first, so the new
            // copy starts from an empty file.
            if (newFile.exists()){
                DocumentsUtils.delete(HSApplication.mContext,newFile)
            }

            val file = File(toDir, name)
            val nonRepeatFile = if (file.exists()) {
                produceLocalFile(fromFile, toDir)
            } else {
                file
            }

            XLog.i(TAG, "copyUsbFileToLocal from ${fromFile.uri.path} to ${toDir.path}")
            val inputStream = contentResolver.openInputStream(fromFile.uri) ?: return null
            val outputStream = DocumentsUtils.getOutputStream(HSApplication.mContext,newFile)
            val buffer = ByteArray(buffer_size)
            var length = -1
            while (inputStream.read(buffer).also { length = it } != -1) {
                // Cancellation here is checked against SAFOpBoard.job, and no check is made when
                // job is null.
                SAFOpBoard.job?.ensureActive()
                outputStream.write(buffer, 0, length)
                SAFOpBoard.curSize += length
                HSApplication.mainHandler.post {
                    SAFOpBoard.onceWrite?.invoke()
                }
            }
            inputStream.close()
            outputStream.close()
            DocumentsUtils.renameTo(HSApplication.mContext,newFile,nonRepeatFile)
            // Tells FileUtil about the new final path so that media indexes can pick up the copied
            // file.
            FileUtil.updateGallery(nonRepeatFile.path)
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(null)
            }
            nonRepeatFile
        } catch (e: Exception) {
            handleError(e)
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(e)
            }
            null
        }
    }

    /**
     * Mirrors copyUsbToLocal, including the VCF merge prompt, but each file is moved. Source USB
     * directories themselves are not deleted.
     */
    suspend fun moveUsbToLocal(fromFile : DocumentFile,toDir : File,activity:Activity):Boolean{
        return try{
            if(fromFile.isDirectory){
                val name = fromFile.name ?: return false
                var file = File(toDir,name)
                if (file.exists()){
                    file = produceLocalFile(fromFile,toDir)
                }

                if (!DocumentsUtils.mkdirs(HSApplication.mContext,file)){
                    return false
                }

                var isAllSuccess = true
                fromFile.listFiles().forEach {
                    if (!moveUsbToLocal(it,file,activity))isAllSuccess = false
                    XLog.i(TAG,"moveUsbToLocal文件 ${it.name}")
                }
                isAllSuccess
            }else{
                // Any null from moveUsbFileToLocal counts one failure and stops this file's
                // processing without running the merge prompt.
                val file = moveUsbFileToLocal(fromFile,toDir) ?: run{
                    SAFOpBoard.failNum++
                    return false
                }
                if (file.name.endsWith(VCF, true) && activity is MainActivity) {
                    val action = withContext(Dispatchers.Main) {
                        moveUsbAction(file,activity)
                    }
                    if (action == VCFAction.Merge) {
                        // Inflates the merge dialog content and keeps a handle to its progress
                        // label for the mergeContact callback.
                        val content = activity.layoutInflater.inflate(R.layout.contract_merge_dialog, null)
                        val textView = content.findViewById<TextView>(R.id.recovering_tv)
                        val dialog = withContext(Dispatchers.Main) {
                            moveUsbDialog(activity, content)
                        }
                        try {
                            // The merge reads the moved local file, because the USB original has
                            // already been deleted by moveUsbFileToLocal.
                            BackUpUtil.mergeContact(DocumentFile.fromFile(file)) { current, total ->
                                if (!activity.isDestroyed) {
                                    activity.runOnUiThread {
                                        textView.text = String.format(
                                            getString(R.string.recovering_contact),
                                            current,
                                            total
                                        )
                                    }
                                }
                            }
                            withContext(Dispatchers.Main) {
                                moveUsbSuccess(dialog)
                            }
                        } catch (e1: Exception) {
                            handleError(e1)
                            withContext(Dispatchers.Main) {
                                moveUsbFailure(dialog)
                            }
                        }
                    }
                }
                true
            }
        }catch (e:Exception){
            handleError(e)
            false
        }
    }

    @JvmStatic
    fun moveUsbFileToLocal(fromFile: DocumentFile, toDir: File): File? {
        return try {
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val contentResolver = HSApplication.mContext.contentResolver
            val newFile = File(toDir, tempName)
            if (newFile.exists()){
                DocumentsUtils.delete(HSApplication.mContext,newFile)
            }

            val file = File(toDir, name)
            val nonRepeatFile = if (file.exists()) {
                produceLocalFile(fromFile, toDir)
            } else {
                file
            }

            XLog.i(TAG, "moveUsbFileToLocal from ${fromFile.uri.path} to ${toDir.path}")
            val inputStream = contentResolver.openInputStream(fromFile.uri) ?: return null
            val outputStream = DocumentsUtils.getOutputStream(HSApplication.mContext,newFile)
            val buffer = ByteArray(buffer_size)
            var length = -1
            while (inputStream.read(buffer).also { length = it } != -1) {
                SAFOpBoard.scope.ensureActive()
                outputStream.write(buffer, 0, length)
                SAFOpBoard.curSize += length
                HSApplication.mainHandler.post {
                    SAFOpBoard.onceWrite?.invoke()
                }
            }
            inputStream.close()
            outputStream.close()
            DocumentsUtils.renameTo(HSApplication.mContext,newFile,nonRepeatFile)
            FileUtil.updateGallery(nonRepeatFile.path)
            // The source is deleted only after the data has been fully written and renamed. The
            // result of delete is not checked.
            fromFile.delete()
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(null)
            }
            nonRepeatFile
        } catch (e: Exception) {
            handleError(e)
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(e)
            }
            null
        }
    }

    @JvmStatic
    fun copyLocalToUsb(fromFile : File,toDir : DocumentFile):Boolean{
        return try{
            if(fromFile.isDirectory){
                val name = fromFile.name ?: return false
                // createDirectory is used without first checking for an existing USB directory of
                // that name.
                val newDir = toDir.createDirectory(name) ?: return false
                val filesList = fromFile.listFiles()
                if (filesList == null) {
                    return true
                } else {
                    var isAllSuccess = true
                    filesList.forEach {
                        if (!copyLocalToUsb(it, newDir)) isAllSuccess = false
                        XLog.i(TAG, "copyLocalToUsb文件 ${it.name}, $isAllSuccess")
                    }
                    isAllSuccess
                }
            }else{
                val result = copyLocalFileToUsb(fromFile,toDir) != null
                if (!result) SAFOpBoard.failNum++
                result
            }
        }catch (e:Exception){
            handleError(e)
            false
        }
    }

    @JvmStatic
    private fun copyLocalFileToUsb(fromFile: File,toDir : DocumentFile): DocumentFile? {
        // Declared outside the try so that the catch block can delete a partially written
        // temporary document after a failure.
        var newFile : DocumentFile?= null
        return try{
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val contentResolver = HSApplication.mContext.contentResolver
            // The MIME type for the new document comes from the local path through
            // FileUtil.getMimeType.
            newFile = toDir.createFile(FileUtil.getMimeType(fromFile.path), tempName) ?: return null
            XLog.i(TAG,"copyLocalFileToUsb from ${fromFile.path} to ${toDir.uri.path}")
            val inputStream = fromFile.inputStream()
            val outputStream = contentResolver.openOutputStream(newFile.uri) ?: return null
            val buffer = ByteArray(buffer_size)
            var length = -1
            while (inputStream.read(buffer).also { length = it } != -1) {
                SAFOpBoard.scope.ensureActive()
                outputStream.write(buffer, 0, length)
                SAFOpBoard.curSize += length
                HSApplication.mainHandler.post {
                    SAFOpBoard.onceWrite?.invoke()
                }
            }
            inputStream.close()
            // The output is flushed before close so that buffered bytes reach the provider before
            // the rename makes the file visible under its real name.
            outputStream.flush()
            outputStream.close()
            if (!newFile.renameTo(name)) return null
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(null)
            }
            newFile
        }catch (e:Exception){
            // Removes the partial temporary document so that a failed copy leaves nothing behind
            // on the USB side.
            newFile?.delete()
            handleError(e)
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(e)
            }
            null
        }
    }


    @JvmStatic
    fun moveLocalToUsb(fromFile : File,toDir : DocumentFile):Boolean{
        return try{
            if(fromFile.isDirectory){
                val name = fromFile.name ?: return false
                val newDir = toDir.createDirectory(name) ?: return false
                val filesList = fromFile.listFiles()
                if(filesList == null) {
                    return true
                } else {
                    var isAllSuccess = true
                    filesList.forEach {
                        if (!moveLocalToUsb(it, newDir)) isAllSuccess = false
                        XLog.i(TAG, "moveLocalToUsb文件 ${it.name}, $isAllSuccess")
                    }
                    isAllSuccess
                }
            }else{
                val result = moveLocalFileToUsb(fromFile,toDir) != null
                if (!result) SAFOpBoard.failNum++
                result
            }
        }catch (e:Exception){
            handleError(e)
            false
        }
    }

    @JvmStatic
    private fun moveLocalFileToUsb(fromFile: File,toDir : DocumentFile): DocumentFile? {
        return try{
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val contentResolver = HSApplication.mContext.contentResolver
            val newFile = toDir.createFile(FileUtil.getMimeType(fromFile.path), tempName) ?: return null
            XLog.i(TAG,"moveLocalFileToUsb from ${fromFile.path} to ${toDir.uri.path}")
            val inputStream = fromFile.inputStream()
            val outputStream = contentResolver.openOutputStream(newFile.uri) ?: return null
            val buffer = ByteArray(buffer_size)
            var length = -1
            while (inputStream.read(buffer).also { length = it } != -1) {
                SAFOpBoard.scope.ensureActive()
                outputStream.write(buffer, 0, length)
                SAFOpBoard.curSize += length
                HSApplication.mainHandler.post {
                    SAFOpBoard.onceWrite?.invoke()
                }
            }
            inputStream.close()
            outputStream.close()
            if (!newFile.renameTo(name)) return null
            DocumentsUtils.delete(HSApplication.mContext,fromFile)
            // Refreshes the gallery for the source path so that media indexes can drop the deleted
            // local file.
            FileUtil.updateGallery(fromFile.path)
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(null)
            }
            newFile
        }catch (e:Exception){
            handleError(e)
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(e)
            }
            null
        }
    }

    @JvmStatic
    fun moveLocalToLocal(fromFile : File,toDir : File):Boolean{
        return if(fromFile.isDirectory){
            val name = fromFile.name ?: return false
            var file = File(toDir, name)
            if (file.exists()){
                file = produceLocalFile(fromFile,toDir)
            }

            if (!DocumentsUtils.mkdirs(HSApplication.mContext,file)){
                return false
            }
            val filesList = fromFile.listFiles()
            if(filesList == null) {
                return true
            } else {
				var isAllSuccess = true
				filesList.forEach {
					if (!moveLocalToLocal(it, file)) isAllSuccess = false
					XLog.i(TAG, "moveLocalToLocal文件 ${it.name}")
				}
				isAllSuccess
			}
        }else{
            val result = moveLocalFileToLocal(fromFile,toDir) != null
            if (!result) SAFOpBoard.failNum++
            result
        }
    }

    @JvmStatic
    fun moveLocalFileToLocalByRename(fromFile: File, toDir: File):Boolean{
      return try{
          val file = File(toDir, fromFile.name)
          val nonRepeatFile = if (file.exists()) {
              produceLocalFile(fromFile, toDir)
          } else {
              file
          }
          if (!fromFile.renameTo(nonRepeatFile)) return false
          FileUtil.updateGallery(nonRepeatFile.path)
          HSApplication.mainHandler.post {
              SAFOpBoard.onceFile?.invoke(null)
          }
        }catch (e:Exception){
            handleError(e)
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(e)
            }
            false
        }
    }
    @JvmStatic
    fun moveLocalFileToLocal(fromFile: File, toDir: File): File? {
        return try {
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val newFile = File(toDir, tempName)
            if (newFile.exists()){
                DocumentsUtils.delete(HSApplication.mContext,newFile)
            }

            val file = File(toDir, name)
            val nonRepeatFile = if (file.exists()) {
                produceLocalFile(fromFile, toDir)
            } else {
                file
            }

            XLog.i(TAG, "moveLocalFileToLocal from ${fromFile.path} to ${toDir.path}")
            val inputStream = DocumentsUtils.getInputStream(HSApplication.mContext,fromFile)
            val outputStream = DocumentsUtils.getOutputStream(HSApplication.mContext,newFile)
            val buffer = ByteArray(buffer_size)
            var length = -1
            while (inputStream.read(buffer).also { length = it } != -1) {
                SAFOpBoard.scope.ensureActive()
                outputStream.write(buffer, 0, length)
                SAFOpBoard.curSize += length
                HSApplication.mainHandler.post {
                    SAFOpBoard.onceWrite?.invoke()
                }
            }
            inputStream.close()
            outputStream.close()
            DocumentsUtils.renameTo(HSApplication.mContext,newFile,nonRepeatFile)
            // The source is removed only after the data has been written and renamed into place,
            // so an exception during copying leaves the original intact.
            DocumentsUtils.delete(HSApplication.mContext,fromFile)
            FileUtil.updateGallery(nonRepeatFile.path)
            FileUtil.updateGallery(fromFile.path)
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(null)
            }
            nonRepeatFile
        } catch (e: Exception) {
            handleError(e)
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(e)
            }
            null
        }
    }


    @JvmStatic
    fun copyLocalToLocal(fromFile : File,toDir : File):Boolean{
        return try{
            if(fromFile.isDirectory){
                val name = fromFile.name ?: return false
                var file = File(toDir,name)
                if (file.exists()){
                    file = produceLocalFile(fromFile,toDir)
                }

                if (!DocumentsUtils.mkdirs(HSApplication.mContext,file)){
                    return false
                }

                val filesList = fromFile.listFiles()
                if(filesList == null){
                    return true
                } else {
					var isAllSuccess = true
					filesList.forEach {
						if (!copyLocalToLocal(it, file)) isAllSuccess = false
						XLog.i(TAG, "copyLocalToLocal文件 ${it.name}")
					}
					isAllSuccess
				}
            }else{
                val result = copyLocalFileToLocal(fromFile,toDir) != null
                if (!result) SAFOpBoard.failNum++
                result
            }
        }catch (e:Exception){
            handleError(e)
            false
        }
    }

    @JvmStatic
    fun copyLocalFileToLocal(fromFile: File, toDir: File): File? {
        return try {
            val name = fromFile.name ?: return null
            val tempName = makeTempName(name)
            val newFile = File(toDir, tempName)
            if (newFile.exists()){
                DocumentsUtils.delete(HSApplication.mContext,newFile)
            }

            val file = File(toDir, name)
            val nonRepeatFile = if (file.exists()) {
                produceLocalFile(fromFile, toDir)
            } else {
                file
            }

            XLog.i(TAG, "copyLocalFileToLocal from ${fromFile.path} to ${toDir.path}")
            val inputStream = DocumentsUtils.getInputStream(HSApplication.mContext,fromFile)
            val outputStream = DocumentsUtils.getOutputStream(HSApplication.mContext,newFile)
            val buffer = ByteArray(buffer_size)
            var length = -1
            while (inputStream.read(buffer).also { length = it } != -1) {
                SAFOpBoard.scope.ensureActive()
                outputStream.write(buffer, 0, length)
                SAFOpBoard.curSize += length
                HSApplication.mainHandler.post {
                    SAFOpBoard.onceWrite?.invoke()
                }
            }
            inputStream.close()
            outputStream.close()
            DocumentsUtils.renameTo(HSApplication.mContext,newFile,nonRepeatFile)
            FileUtil.updateGallery(nonRepeatFile.path)
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(null)
            }
            nonRepeatFile
        } catch (e: Exception) {
            handleError(e)
            HSApplication.mainHandler.post {
                SAFOpBoard.onceFile?.invoke(e)
            }
            null
        }
    }

    /**
     * Called from every catch block here. A CancellationException, which on the JVM is also what
     * coroutine ensureActive throws, is rethrown so that cancellation escapes each nested catch
     * and ends the whole operation. Every other exception is logged and swallowed, which leaves
     * the caller to return false or null.
     */
    private fun handleError(e : Exception){
        if(e is CancellationException){
            XLog.e(TAG,"用户取消任务")
            throw e
        }
        XLog.e(TAG,e.message)
        XLog.e(TAG,e.printStackTrace())
    }

    /**
     * Builds the hidden temporary name for a copy in progress. Example: "notes.txt" becomes
     * ".notes.txt.hiBackTemp". The leading dot hides it from getUsbFileList, and the TEMP suffix
     * marks it for deletion there.
     */
    private fun makeTempName(temp : String):String="." + temp + TEMP

    //备份单个文件
    @JvmStatic
    fun backupFile(fromFile: File, toDir: DocumentFile): DocumentFile? {
        return try {
            val contentResolver = HSApplication.mContext.contentResolver
            val newFile =
                toDir.createFile(FileUtil.getMimeType(fromFile.path), makeTempName(fromFile.name)) ?: return null
            val name = fromFile.name ?: return null
            val inputStream = fromFile.inputStream().buffered()
            val outputStream = contentResolver.openOutputStream(newFile.uri) ?: return null

            val buffer = ByteArray(buffer_size)
            var length = -1
            // The read happens before cancel is tested, so once the flag is set, the chunk just
            // read is discarded and no more bytes are written.
            while (inputStream.read(buffer).also { length = it } != -1 && !cancel) {
                outputStream.write(buffer, 0, length)
                // Reports the size of this chunk only, not a running total, so a listener must add
                // the values up itself.
                callBack?.onCopySize(length)
            }

            inputStream.close()
            outputStream.flush()
            outputStream.close()
            if (cancel) {
                newFile.delete()
                return null
            } else {
                newFile.renameTo(name)
            }
            return newFile
        } catch (e: Exception) {
            XLog.e(TAG, "back up fail  : ${e.message}")
            e.printStackTrace()
            null
        }
    }

    /**
     * Receives the byte count of each chunk that backupFile writes.
     */
    interface SizeCallBack {
        fun onCopySize(size: Int)
    }

    @JvmStatic
    fun delete(context: Context?, file: File): Boolean {
        var result = file.delete()
        if (!result) {
            if (DocumentsUtils.isOnExtSdCard(file, context)) {
                val documentFile = DocumentsUtils.getDocumentFile(file, file.isDirectory, context)
                result = documentFile?.delete() ?: false
                if (!result) {
                    result = file.deleteRecursively()
                }
            } else {
                result = file.deleteRecursively()
            }
        }
        return result
    }

    /**
     * Suffix added by makeTempName and searched for by getUsbFileList, so both must keep using
     * this constant for leftover temporary files to be recognised.
     */
    const val TEMP = ".hiBackTemp"
    /**
     * Tag used for every log line written by this object.
     */
    const val TAG = "SAFOpBoard"
}
