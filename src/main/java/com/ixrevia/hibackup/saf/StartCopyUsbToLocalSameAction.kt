package com.ixrevia.hibackup.saf

import android.app.Activity
import com.ixrevia.hibackup.data.USBFileItem
import java.io.File

class StartCopyUsbToLocalSameAction(
    private val opFile: USBFileItem,
    private val child: File,
    private val activity: Activity
) {
    suspend fun resolve(): SameAction {
        // The USB source is wrapped as FileWrap(null, usbFile); the local destination is wrapped
        // as a plain File.
        return TransDialogUtil.getSameAction(
            FileWrap(null, opFile.usbFile),
            FileWrap(child),
            activity
        )
    }
}
