/*
 * Wraps the moved local file and the target File each in FileWrap. It then asks
 * TransDialogUtil.getSameAction, with the activity, which SameAction to take.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import com.ixrevia.hibackup.data.LocalFileItem
import java.io.File

class StartMoveLocalToLocalSameAction(
    private val opFile: LocalFileItem, private val child: File, private val activity: Activity
) {
    suspend fun resolve(): SameAction =
        TransDialogUtil.getSameAction(FileWrap(opFile.file), FileWrap(child), activity)
}
