/*
 * Asks TransDialogUtil.getSameAction, through the activity, for the SameAction between the local
 * source opFile.file and the local child. Both are wrapped as File-based FileWrap values.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import com.ixrevia.hibackup.data.LocalFileItem
import java.io.File

class StartCopyLocalToLocalSameAction(
    private val opFile: LocalFileItem,
    private val child: File,
    private val activity: Activity
) {
    suspend fun resolve(): SameAction {
        //按对话框类型 和按下的按钮 设置 标志
        return TransDialogUtil.getSameAction(
            FileWrap(opFile.file),
            FileWrap(child),
            activity
        )
    }

}
