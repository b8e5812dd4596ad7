package com.ixrevia.hibackup.saf

import android.app.Activity
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.data.LocalFileItem

class StartMoveLocalToUsbSameAction(
    private val opFile: LocalFileItem, private val child: DocumentFile, private val activity: Activity
) {
    /**
     * The DocumentFile takes FileWrap's second slot with null first, and opFile still comes first.
     */
    suspend fun resolve(): SameAction =
        TransDialogUtil.getSameAction(FileWrap(opFile.file), FileWrap(null, child), activity)
}
