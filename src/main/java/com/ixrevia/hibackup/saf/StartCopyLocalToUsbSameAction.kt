/*
 * Resolves the SameAction for a local source, opFile.file, against a USB DocumentFile child
 * through TransDialogUtil.getSameAction. The DocumentFile goes in FileWrap's second argument, with
 * null as the first.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.data.LocalFileItem

class StartCopyLocalToUsbSameAction(
    private val opFile: LocalFileItem,
    private val child: DocumentFile,
    private val activity: Activity
) {
    suspend fun resolve(): SameAction {
        //按对话框类型 和按下的按钮 设置 标志
        return TransDialogUtil.getSameAction(
            FileWrap(opFile.file),
            FileWrap(null, child),
            activity
        )
    }

}
