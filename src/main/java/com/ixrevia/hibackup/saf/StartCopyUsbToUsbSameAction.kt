/*
 * Resolves the SameAction between two USB DocumentFiles, opFile.usbFile and child, through
 * TransDialogUtil.getSameAction. Each is wrapped with null first and the document second.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.data.USBFileItem

class StartCopyUsbToUsbSameAction(
    private val opFile: USBFileItem,
    private val child: DocumentFile,
    private val activity: Activity
) {
    suspend fun resolve(): SameAction {
        return TransDialogUtil.getSameAction(
            FileWrap(null, opFile.usbFile),
            FileWrap(null, child),
            activity
        )
    }
}
