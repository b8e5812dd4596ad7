/*
 * Resolves the SameAction for a USB source, opFile.usbFile, against a local File child through
 * TransDialogUtil.getSameAction and the activity.
 */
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
        return TransDialogUtil.getSameAction(
            FileWrap(null, opFile.usbFile),
            FileWrap(child),
            activity
        )
    }
}
