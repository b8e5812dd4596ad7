/*
 * Adapts NaviBar to SAF documents: a uri path as path, no parent meaning root, and empty strings
 * for a null document.
 */
package com.ixrevia.hibackup.saf

import android.content.Context
import android.util.AttributeSet
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.view.NaviBar

class UsbNaviBar : NaviBar<DocumentFile> {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    override fun absolutePath(t: DocumentFile?): String? {
        return t?.uri?.path ?: ""
    }

    override fun isRoot(t: DocumentFile?): Boolean {
        return t?.parentFile == null
    }

    override fun name(t: DocumentFile?): String? {
        return t?.name ?: ""
    }

    override fun parent(t: DocumentFile?): DocumentFile? {
        return t?.parentFile
    }

    override fun root(t:DocumentFile?): String? {
        // Exactly one volume uses its display name as the root label; otherwise NaviBar's own
        // label is used.
        return if (SAFHelper.usbList.size == 1) SAFHelper.usbList[0].disPlayName else super.root(t)
    }

}
