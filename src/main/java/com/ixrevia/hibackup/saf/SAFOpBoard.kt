/*
 * Runs batch copy, move and delete jobs between local folders and a USB document tree, with all
 * job state held in one process-wide object. Callers set from, to and op, the input lists and a
 * target path, then call doTask, which launches runSAFOpTask in a MainScope coroutine. Each start
 * routine walks its input list and looks for a same-named child in the target. On a clash it asks
 * on the main thread how to proceed, then transfers through SAFManager, records successes and
 * failure counts, and reports each item on the main thread. cleanBeforeTask resets counters and
 * the cached USB listing; cancel also stops the job and drops callbacks.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.localfile.LocalFileManger
import com.ixrevia.hibackup.utils.DocumentsUtils
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Because this is an object, one set of fields serves the whole process, so two overlapping tasks
 * would share counters, lists and targets.
 */
object SAFOpBoard {

    const val TAG = "SAFOpBoard"

    /**
     * Cache of the USB target's children, built by the first DocumentFile lookup in a task and
     * cleared by cleanBeforeTask. Files written later in the same task are not added, so later
     * lookups see only that first listing.
     */
    var usbTargetList: List<USBFileItem>? = null
    /**
     * The USB-target routines return at once, without any report, when this is null.
     */
    var usbTargetPath: DocumentFile? = null
    /**
     * The local-target routines return at once when this is null; the USB-to-local routines also
     * return when it does not exist.
     */
    var localTargetPath: File? = null

    var sameAction: SameAction? = null

    /**
     * Counts items that reached a report, including same-folder items. Items skipped through
     * SameAction.Zero are not counted.
     */
    var curItemNum: Int = 0
    /**
     * Raised by every failed transfer or delete. Deleting 3 USB files with one failure ends with
     * failItem 1, failNum 1 and curItemNum 3.
     */
    var failItem: Int = 0
    /**
     * Raised only by the two delete routines.
     */
    var failNum: Int = 0
    var allSize: Long = 0
    /**
     * Only the delete routines add to this, using each item's size read before it is removed.
     */
    var curSize: Long = 0
    var usbSpaceNotEnough: Boolean = false
    var localSpaceNotEnough: Boolean = false

    /**
     * MainScope dispatches on the main thread, so runSAFOpTask starts there unless it switches
     * context itself.
     */
    var scope: CoroutineScope = MainScope()
    /**
     * Overwritten by each doTask call, so cancel reaches only the most recent launch.
     */
    var job: Job? = null

    /// 进度更新
    var onceItem: ((Boolean) -> Unit)? = null
    /**
     * These callbacks are cleared by cleanAfterTask and by cancel.
     */
    var onceFile: ((Exception?) -> Unit)? = null
    var onceWrite: (() -> Unit)? = null
    var finish: (() -> Unit)? = null
    var ready: (() -> Unit)? = null

    var from: From = From.Non
    var to: To = To.Non
    var op: Op = Op.Non

    /**
     * These are the inputs for doTask. opLocalFiles is used when from is Local, and opUsbFiles
     * when from is Usb.
     */
    var opUsbFiles: List<USBFileItem> = ArrayList()
    var opLocalFiles: List<LocalFileItem> = ArrayList()

    /**
     * Holds items whose operation returned true; for moves the source is removed only after it is
     * added here.
     */
    var sucUsbItemList = ArrayList<USBFileItem>()
    var sucLocalItemList = ArrayList<LocalFileItem>()

    var isRunning = false

    fun doTask(activity: Activity) {
        // Any earlier job is not cancelled here; only the reference to it is replaced.
        job = scope.launch { runSAFOpTask(activity) }
    }

    /// 移动本地内容到本地 /////
    internal suspend fun startMoveLocalToLocal(act: Activity) {
        val targetTmp = localTargetPath ?: return

        for (item in opLocalFiles) {
            // The lookup runs before the same-folder check, but its result is used only when the
            // item lives elsewhere.
            val itemFile = fileFindChild(targetTmp, item.file.name)

            // The file already sits in the target folder, so nothing is moved. This counts one
            // item and goes on with the next.
            if (item.file.parentFile?.path == targetTmp.path) {
                curItemNum += 1
                withContext(Dispatchers.Main) {
                    StartMoveLocalToLocalNotifier().report()
                }
                continue
            }

            if (itemFile != null) {
                val usrAction = withContext(Dispatchers.Main) {
                    StartMoveLocalToLocalSameAction(item, itemFile, act).resolve()
                }
                // Zero skips the item with no count and no report. One deletes the existing child
                // first. Any other value moves on top of it as is.
                if (usrAction == SameAction.Zero) {
                    continue
                } else if (usrAction == SameAction.One) {
                    DocumentsUtils.delete(HSApplication.mContext, itemFile)
                }
            }
            // The source is deleted only after the move reports success, so a failed move leaves
            // it in place.
            val isFileOK = SAFManager.moveLocalToLocal(item.file, targetTmp)
            if (isFileOK) {
                sucLocalItemList.add(item)
                DocumentsUtils.delete(HSApplication.mContext, item.file)
            } else {
                failItem += 1
            }

            curItemNum += 1
            withContext(Dispatchers.Main) { StartMoveLocalToLocalResultNotifier(isFileOK).report() }
        }
    }

    internal suspend fun startCopyLocalToLocal(act: Activity) {
        val targetTmp = localTargetPath ?: return

        // Unlike the move routine, the same-folder case is handled only after a clash is found and
        // One is chosen.
        for (item in opLocalFiles) {
            val itemFile = fileFindChild(targetTmp, item.file.name)
            if (itemFile != null) {
                val usrAction = withContext(Dispatchers.Main) {
                    StartCopyLocalToLocalSameAction(item, itemFile, act).resolve()
                }
                if (usrAction == SameAction.Zero) {
                    continue
                } else if (usrAction == SameAction.One) {
                    // Here itemFile is the source itself, so deleting it before copying would
                    // destroy the file. The item is counted and reported instead.
                    if (item.file.parentFile?.path == targetTmp.path) {
                        // 源目录与目标目录相同, 仅更新进度信息即可.
                        curItemNum += 1
                        withContext(Dispatchers.Main) {
                            StartCopyLocalToLocalNotifier().report()
                        }
                        continue
                    }
                    DocumentsUtils.delete(HSApplication.mContext, itemFile)
                }
            }
            // Also reached when there is no clash, or when the choice was neither Zero nor One.
            val isFileOK = SAFManager.copyLocalToLocal(item.file, targetTmp)

            if (isFileOK) {
                sucLocalItemList.add(item)
            } else {
                failItem += 1
            }

            curItemNum += 1
            withContext(Dispatchers.Main) { StartCopyLocalToLocalResultNotifier(isFileOK).report() }
        }
    }

    /// 删除 //////
    internal suspend fun startDeleteUsb() {
        for (item in opUsbFiles) {
            // The size is read before deleting, since it cannot be read afterwards. For 2 files of
            // 10 and 30 bytes, curSize grows by 40.
            curSize += SAFManager.getUsbFileSize(item.usbFile)
            // A file that is already gone counts as a successful delete.
            val isSuc = if (item.usbFile.exists()) {
                item.usbFile.delete()
            } else {
                true
            }

            if (isSuc) {
                sucUsbItemList.add(item)
            } else {
                failItem += 1
                failNum += 1
            }
            curItemNum += 1
            withContext(Dispatchers.Main) { StartDeleteUsbNotifier(isSuc).report() }
        }
    }

    internal suspend fun startDeleteLocal() {
        for (item in opLocalFiles) {
            // Same pattern as startDeleteUsb, but the delete goes through DocumentsUtils with the
            // application context.
            curSize += LocalFileManger.getLocalFileSize(item.file)
            val isSuc = if (item.file.exists()) {
                DocumentsUtils.delete(HSApplication.mContext, item.file)
            } else {
                true
            }
            if (isSuc) {
                sucLocalItemList.add(item)
            } else {
                failItem += 1
                failNum += 1
            }
            curItemNum += 1
            withContext(Dispatchers.Main) { StartDeleteLocalNotifier(isSuc).report() }
        }
    }

    internal suspend fun startCopyLocalToUsb(act: Activity) {
        val targetTmp = usbTargetPath ?: return
        for (item in opLocalFiles) {
            val itemFile = fileFindChild(targetTmp, item.file.name)
            if (itemFile != null) {
                val usrAction = withContext(Dispatchers.Main) {
                    StartCopyLocalToUsbSameAction(item, itemFile, act).resolve()
                }

                if (usrAction == SameAction.Zero) {
                    continue
                } else if (usrAction == SameAction.One) {
                    // The DocumentFile clash is removed directly through DocumentFile.delete.
                    itemFile.delete()
                }
            }

            // The local source stays in place, since this is a copy; only moves delete the source.
            val isFileOK = SAFManager.copyLocalToUsb(item.file, targetTmp)

            if (isFileOK) {
                sucLocalItemList.add(item)
            } else {
                failItem += 1
            }

            curItemNum++
            withContext(Dispatchers.Main) {
                StartCopyLocalToUsbNotifier(isFileOK).report()
            }
        }
    }

    internal suspend fun startMoveLocalToUsb(act: Activity) {
        val targetTmp = usbTargetPath ?: return

        for (item in opLocalFiles) {
            val itemFile = fileFindChild(targetTmp, item.file.name)
            if (itemFile != null) {
                val usrAction = withContext(Dispatchers.Main) {
                    StartMoveLocalToUsbSameAction(item, itemFile, act).resolve()
                }
                if (usrAction == SameAction.Zero) {
                    continue
                } else if (usrAction == SameAction.One) {
                    itemFile.delete()
                }
            }

            // On success, the local source is removed with DocumentsUtils, as in the
            // local-to-local move.
            val isFileOK = SAFManager.moveLocalToUsb(item.file, targetTmp)
            if (isFileOK) {
                sucLocalItemList.add(item)
                DocumentsUtils.delete(HSApplication.mContext, item.file)
            } else {
                failItem += 1
            }
            curItemNum++
            withContext(Dispatchers.Main) {
                StartMoveLocalToUsbNotifier(isFileOK).report()
            }
        }
    }

    internal suspend fun startCopyUsbToUsb(act: Activity) {
        val targetTmp = usbTargetPath ?: return

        for (item in opUsbFiles) {
            // A source with a null name is matched as an empty name.
            val itemFile = fileFindChild(targetTmp, item.usbFile.name ?: "")

            if (itemFile != null) {
                val usrAction = withContext(Dispatchers.Main) {
                    StartCopyUsbToUsbSameAction(item, itemFile, act).resolve()
                }
                if (usrAction == SameAction.Zero) { // 跳过
                    continue
                } else if (usrAction == SameAction.One) { // 覆盖
                    // Folders are compared by the path part of their URIs. When they match,
                    // itemFile is the source itself, so the copy is skipped and only counted.
                    if (item.usbFile.parentFile?.uri?.path == targetTmp.uri.path) {
                        curItemNum += 1
                        withContext(Dispatchers.Main) {
                            StartCopyUsbToUsbNotifier().report()
                        }
                        continue
                    }
                    itemFile.delete()
                }
            }
            val isFileOK = SAFManager.copyUsbToUsb(item.usbFile, targetTmp)
            if (isFileOK) {
                sucUsbItemList.add(item)
            } else {
                failItem += 1
            }

            curItemNum++
            withContext(Dispatchers.Main) {
                StartCopyUsbToUsbResultNotifier(isFileOK).report()
            }
        }
    }

    internal suspend fun startMoveUsbToUsb(act: Activity) {
        val targetTmp = usbTargetPath ?: return

        for (item in opUsbFiles) {
            val itemFile = fileFindChild(targetTmp, item.usbFile.name ?: "")

            // The source already sits in the target folder, so no transfer happens for it.
            if (item.usbFile.parentFile?.uri?.path == targetTmp.uri.path) {
                curItemNum += 1
                withContext(Dispatchers.Main) {
                    StartMoveUsbToUsbNotifier().report()
                }
                break
            }

            if (itemFile != null) {
                val usrAction = withContext(Dispatchers.Main) {
                    startMoveUsbToUsbSameAction(item, itemFile, act)
                }
                if (usrAction == SameAction.Zero) {
                    continue
                } else if (usrAction == SameAction.One) {
                    itemFile.delete()
                }
            }

            val isFileOK = SAFManager.moveUsbToUsb(item.usbFile, targetTmp)

            if (isFileOK) {
                sucUsbItemList.add(item)
                // The source document is deleted only after moveUsbToUsb returns true.
                item.usbFile.delete()
            } else {
                failItem += 1
            }
            curItemNum++
            withContext(Dispatchers.Main) {
                StartMoveUsbToUsbResultNotifier(isFileOK).report()
            }
        }
    }

    internal suspend fun startCopyUsbToLocal(act: Activity) {
        val targetTmp = localTargetPath ?: return
        // A missing target folder ends the routine before any item is counted or reported.
        if (!targetTmp.exists()) return

        for (item in opUsbFiles) {
            val itemFile = fileFindChild(targetTmp, item.usbFile.name ?: "")
            if (itemFile != null) {
                val usrAction = withContext(Dispatchers.Main) {
                    StartCopyUsbToLocalSameAction(item, itemFile, act).resolve()
                }
                if (usrAction == SameAction.Zero) {
                    continue
                } else if (usrAction == SameAction.One) {
                    itemFile.delete()
                }
            }
            // The activity is passed on to SAFManager, unlike the USB-target transfers.
            val isFileOK = SAFManager.copyUsbToLocal(item.usbFile, targetTmp, act)
            if (isFileOK) {
                sucUsbItemList.add(item)
            } else {
                failItem += 1
            }
            curItemNum++
            withContext(Dispatchers.Main) {
                StartCopyUsbToLocalNotifier(isFileOK).report()
            }
        }
    }

    internal suspend fun startMoveUsbToLocal(act: Activity) {
        val targetTmp = localTargetPath ?: return

        if (!targetTmp.exists()) return
        for (item in opUsbFiles) {
            val itemFile = fileFindChild(targetTmp, item.usbFile.name ?: "")
            if (itemFile != null) {
                val usrAction = withContext(Dispatchers.Main) {
                    StartMoveUsbToLocalSameAction(item, itemFile, act).resolve()
                }
                if (usrAction == SameAction.Zero) {
                    continue
                } else if (usrAction == SameAction.One) {
                    itemFile.delete()
                }
            }

            val isFileOK = SAFManager.moveUsbToLocal(item.usbFile, targetTmp, act)
            if (isFileOK) {
                sucUsbItemList.add(item)
                // The USB source is deleted only once the local copy has succeeded.
                item.usbFile.delete()
            } else {
                failItem += 1
            }
            curItemNum++
            withContext(Dispatchers.Main) {
                StartMoveUsbToLocalNotifier(isFileOK).report()
            }
        }
    }

    /**
     * Resets only per-run results and the cached listing; targets, input lists, from, to and op
     * keep their values. Clearing usbTargetList makes the next DocumentFile lookup list the target
     * again.
     */
    internal fun cleanBeforeTask() {
        sameAction = null
        curItemNum = 0
        failItem = 0
        failNum = 0
        allSize = 0
        curSize = 0
        usbSpaceNotEnough = false
        localSpaceNotEnough = false
        sucLocalItemList.clear()
        sucUsbItemList.clear()
        usbTargetList = null
    }

    /**
     * Drops every callback reference the object holds, so none of them stays reachable from this
     * object after a task.
     */
    fun cleanAfterTask() {
        onceItem = null
        onceFile = null
        onceWrite = null
        finish = null
        ready = null
    }

    /**
     * Cancellation is cooperative: the running loop stops at its next suspension, such as a
     * withContext call, while the state is reset at once here.
     */
    fun cancel() {
        job?.cancel()
        cleanBeforeTask()
        cleanAfterTask()
    }

    /**
     * A linear scan by exact name. It returns null when listFiles returns null, for example when
     * the target is not a directory.
     */
    private fun fileFindChild(targetTmp: File, targetName: String): File? {
        for (file in targetTmp.listFiles() ?: return null) {
            if (file.name == targetName) {
                return file
            }
        }
        return null
    }

    /**
     * targetTmp is read only when the cache is empty, so later calls in the same task search the
     * first listing even if a different folder is passed.
     */
    private fun fileFindChild(targetTmp: DocumentFile, targetName: String): DocumentFile? {
        if (usbTargetList == null) {
            val curList = targetTmp.listFiles()
            val theList = ArrayList<USBFileItem>()
            for (usb in curList.toList()) {
                val usbItem = USBFileItem()
                usbItem.usbFile = usb
                usbItem.name = usb.name
                theList += usbItem
            }
            usbTargetList = theList
        }

        // Returns the first cached child whose name equals targetName; a child with a null name
        // never matches a non-empty name.
        val usbOut = usbTargetList?.firstOrNull { it.name == targetName }
        return usbOut?.usbFile
    }

    /**
     * JvmStatic exposes this as a static method to Java callers.
     */
    @JvmStatic
    fun hSFileItemList2LocalFileItemList(hSFileItemList: List<HSFileItem>): List<LocalFileItem> {
        // Only file is set, built from each item's filePath; other LocalFileItem fields keep their
        // defaults.
        return hSFileItemList.map {
            val localFileItem = LocalFileItem()
            localFileItem.file = File(it.filePath)
            localFileItem
        }
    }
}
