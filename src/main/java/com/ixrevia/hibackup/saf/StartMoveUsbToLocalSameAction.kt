package com.ixrevia.hibackup.saf

import android.app.Activity
import com.ixrevia.hibackup.data.USBFileItem
import java.io.File

class StartMoveUsbToLocalSameAction(
    private val opFile: USBFileItem, private val child: File, private val activity: Activity
) {
    /**
     * opFile.usbFile goes in FileWrap's second slot; the local child wraps directly.
     */
    suspend fun resolve(): SameAction =
        TransDialogUtil.getSameAction(FileWrap(null, opFile.usbFile), FileWrap(child), activity)
}
