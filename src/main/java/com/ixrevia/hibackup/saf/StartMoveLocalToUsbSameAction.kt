/*
 * Asks TransDialogUtil.getSameAction, with the activity, for a SameAction. The local source File
 * goes to FileWrap directly, while the USB DocumentFile target goes to FileWrap as its second
 * argument, after null.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.data.LocalFileItem

class StartMoveLocalToUsbSameAction(
    private val opFile: LocalFileItem, private val child: DocumentFile, private val activity: Activity
) {
    suspend fun resolve(): SameAction =
        TransDialogUtil.getSameAction(FileWrap(opFile.file), FileWrap(null, child), activity)
}
