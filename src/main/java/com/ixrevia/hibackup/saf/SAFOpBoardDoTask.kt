/*
 * Runs one file operation described by the shared SAFOpBoard state. It sums the size of the
 * selected USB or local files and checks free space at the destination for copy, move and add. It
 * then calls the matching SAFOpBoard start method. The work runs on the IO dispatcher, while the
 * ready and finish callbacks are switched to the main thread. The caller must set op, from, to,
 * the file lists and the target path beforehand.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import com.ixrevia.hibackup.localfile.LocalFileManger
import com.ixrevia.hibackup.logger.XLog
import com.ixrevia.hibackup.utils.getPartOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runSAFOpTask(act: Activity) = run {

    // Called before any SAFOpBoard field is read below.
    SAFOpBoard.cleanBeforeTask()

    XLog.i(SAFOpBoard.TAG, "${SAFOpBoard.op} from ${SAFOpBoard.from} to ${SAFOpBoard.to}")

    withContext(Dispatchers.IO) {

        SAFOpBoard.isRunning = true

        if(SAFOpBoard.from == From.Usb){
            // reduceOrNull gives null for an empty list, so allSize becomes 0; files of 100 and
            // 250 bytes give 350.
            SAFOpBoard.allSize = SAFOpBoard.opUsbFiles.map { SAFManager.getUsbFileSize(it.usbFile) }.reduceOrNull {
                    acc, l -> acc + l
            } ?: 0
        }

        // Only one size branch applies; if from matches neither, allSize is left as it was.
        if(SAFOpBoard.from == From.Local){
            SAFOpBoard.allSize =  SAFOpBoard.opLocalFiles.map { LocalFileManger.getLocalFileSize(it.file) }.reduceOrNull { acc, l->
                acc + l
            } ?: 0
        }

        // Delete never reaches a space check, and Add is checked only when the target is USB.
        if( SAFOpBoard.to == To.Usb && (
                SAFOpBoard.op == Op.Move || SAFOpBoard.op == Op.Copy || SAFOpBoard.op == Op.Add
                )){
            val stat = getPartOf(SAFOpBoard.usbTargetPath)
            val reserve = TransDialogUtil.SPACE
            XLog.i(SAFOpBoard.TAG, "总大小${SAFOpBoard.allSize}， 磁盘剩余${stat?.freeSpace}")
            // A null partition counts as zero free space, so the task is refused. With allSize 350
            // it fails when freeSpace is below 350 plus SPACE.
            SAFOpBoard.usbSpaceNotEnough = (stat?.freeSpace ?: 0) < SAFOpBoard.allSize + reserve
            if(SAFOpBoard.usbSpaceNotEnough){
                //cancel task
                SAFOpBoard.failNum = if(SAFOpBoard.from == From.Local) {
                    SAFOpBoard.opLocalFiles.size
                } else{
                    SAFOpBoard.opUsbFiles.size
                }
                SAFOpBoard.isRunning = false
                // The early return skips ready and the dispatch, but finish still runs with
                // isRunning cleared.
                withContext(Dispatchers.Main) {
                    SAFOpBoard.finish?.invoke()
                }
                return@withContext
            }
        }else if(SAFOpBoard.to == To.Local && (
                        SAFOpBoard.op == Op.Move  || SAFOpBoard.op == Op.Copy
                        )){
            // The local target is checked only for Move and Copy, not Add.
            val stat = SAFHelper.queryAvailableExternal()
            val reserve = TransDialogUtil.SPACE
            SAFOpBoard.localSpaceNotEnough = stat < SAFOpBoard.allSize + reserve
            XLog.i(SAFOpBoard.TAG,"总大小${SAFOpBoard.allSize}， 磁盘剩余$stat")
            if(SAFOpBoard.localSpaceNotEnough){
                SAFOpBoard.failNum = if(SAFOpBoard.from == From.Local) {
                    SAFOpBoard.opLocalFiles.size
                } else{
                    SAFOpBoard.opUsbFiles.size
                }
                SAFOpBoard.isRunning = false
                withContext(Dispatchers.Main) {
                    SAFOpBoard.finish?.invoke()
                }
                return@withContext
            }
        }

        // ready fires only after the applicable space check has passed.
        withContext(Dispatchers.Main) {
            SAFOpBoard.ready?.invoke()
        }
        //start opt
        if(SAFOpBoard.from == From.Usb && SAFOpBoard.to == To.Usb && SAFOpBoard.op == Op.Copy){
            SAFOpBoard.startCopyUsbToUsb(act)
        }else if(SAFOpBoard.from == From.Usb && SAFOpBoard.to == To.Usb && SAFOpBoard.op == Op.Move){
            SAFOpBoard.startMoveUsbToUsb(act)
        }else if(SAFOpBoard.from == From.Usb && SAFOpBoard.to == To.Local && SAFOpBoard.op == Op.Copy){
            SAFOpBoard.startCopyUsbToLocal(act)
        }else if(SAFOpBoard.from == From.Usb && SAFOpBoard.to == To.Local && SAFOpBoard.op == Op.Move){
            SAFOpBoard.startMoveUsbToLocal(act)
        }else if(SAFOpBoard.from == From.Local && SAFOpBoard.to == To.Usb && (SAFOpBoard.op == Op.Copy || SAFOpBoard.op == Op.Add)){
            SAFOpBoard.startCopyLocalToUsb(act)
        }else if(SAFOpBoard.from == From.Local && SAFOpBoard.to == To.Usb && SAFOpBoard.op == Op.Move){
            SAFOpBoard.startMoveLocalToUsb(act)
        }else if(SAFOpBoard.from == From.Local && SAFOpBoard.to == To.Local && SAFOpBoard.op == Op.Copy){
            SAFOpBoard.startCopyLocalToLocal(act)
        }else if(SAFOpBoard.from == From.Local && SAFOpBoard.to == To.Local && SAFOpBoard.op == Op.Move){
            SAFOpBoard.startMoveLocalToLocal(act)
        }else if(SAFOpBoard.from == From.Usb && SAFOpBoard.op == Op.Delete){
            SAFOpBoard.startDeleteUsb()
        }else if(SAFOpBoard.from == From.Local && SAFOpBoard.op == Op.Delete){
            SAFOpBoard.startDeleteLocal()
        }

        // Reached after the start method returns, so finish follows every started operation.
        SAFOpBoard.isRunning = false

        withContext(Dispatchers.Main) {
            SAFOpBoard.finish?.invoke()
        }
    }

}
