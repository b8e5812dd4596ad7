/*
 * Gives the NaviBar base a breadcrumb over java.io.File, supplying path, name, parent and root
 * tests. The root is either LocalFileFragment.ROOT or the TF card path, the same test
 * LocalFileViewModel.isRootNow uses.
 */
package com.ixrevia.hibackup.localfile

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.getString
import com.ixrevia.hibackup.view.NaviBar
import java.io.File

class LocalNaviBar : NaviBar<File> {

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)


    /**
     * A null file yields an empty path, and name does the same.
     */
    override fun absolutePath(file: File?) = file?.absolutePath ?: ""
    override fun isRoot(file: File?) =
        file?.absolutePath == LocalFileFragment.ROOT || file?.absolutePath == StorageHelper.TFCARD

    override fun name(file: File?) = file?.name ?: ""
    override fun parent(file: File?) = file?.parentFile


    override fun addRootItem() {
        root ?: return
        val view = LayoutInflater.from(context).inflate(R.layout.file_navi_root_item, null)
        // The label depends on which root this is; any other root shows its folder name.
        if (root!!.absolutePath == LocalFileFragment.ROOT) {
            view.findViewById<TextView>(R.id.mTvNaviItem).text = getString(R.string.baby_upload_local)
        } else if (root!!.absolutePath == StorageHelper.TFCARD) {
            view.findViewById<TextView>(R.id.mTvNaviItem).text = getString(R.string.tf_card)
        } else {
            view.findViewById<TextView>(R.id.mTvNaviItem).text = root!!.name
        }
        view.tag = root
        view.setOnClickListener {
            val tag = view.tag as File
            // Clicking the root while already there does nothing.
            if (tag != currentFile) onClick?.invoke(tag)

        }
        findViewById<LinearLayout>(R.id.llDiskRootPath).addView(view)
    }

}
