/*
 * Binds each LocalFileItem to a file_item row with its name, modified time and an icon: folders
 * get a folder image and no size, images a Glide thumbnail of the file itself, and other files a
 * type icon. The type string decides whether rows can enter edit mode, and isEdit, changed only
 * through enterEdit and quitEdit, swaps the more button for a selection box; both calls rebind
 * every row because convert reads isEdit per row.
 */
package com.ixrevia.hibackup.localfile

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Key
import com.bumptech.glide.signature.ObjectKey
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.saf.FileIconConverter
import com.ixrevia.hibackup.utils.FileUtil
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class LocalFileAdapter : BaseQuickAdapter<LocalFileItem, BaseViewHolder>(R.layout.file_item) {
    var type = "default"
    var isEdit: Boolean = false
        private set

    /**
     * Any type other than these two hides both the selection box and the more button in convert.
     */
    private fun canEdit(): Boolean {
        return type == "default" || type == "upload"
    }

    //自定义一个日期格式化
    private val sf = SimpleDateFormat("yyyy-MM-dd HH:mm")

    override fun convert(holder: BaseViewHolder, item: LocalFileItem) {
        val file: File = item.file
        if (file.isDirectory) {
            Glide.with(context).load(R.mipmap.folder).into(holder.getView<ImageView>(R.id.file_image))
            holder.setText(R.id.file_size, "")
        } else {
            if (FileIconConverter.isImage(file.name)) {
                // The key joins name and modification time, so a file rewritten in place gets a
                // new key and Glide loads it again instead of showing the cached thumbnail.
                val signature: Key = ObjectKey(file.name + file.lastModified())
                Glide.with(context).load(file).placeholder(R.mipmap.g_pic_def).signature(signature).into(holder.getView<ImageView>(R.id.file_image))
                holder.setText(R.id.file_size, FileUtil.formatFromSizeByByte(file.length().toFloat()))
            } else {
                // A thumbnail still loading for the row's earlier image must not land on this icon.
                Glide.with(context).clear(holder.getView<ImageView>(R.id.file_image))
                holder.setImageResource(R.id.file_image, FileIconConverter.getFileIcon(file.name))
                holder.setText(R.id.file_size, FileUtil.formatFromSizeByByte(file.length().toFloat()))
            }
        }
        holder.setText(R.id.file_name, file.name)
        holder.setText(R.id.file_time, sf.format(Date(file.lastModified())))

        holder.getView<ImageView>(R.id.ivMoreOperate).tag = "ivMoreOperate"

        // The box image is set on every bind from isSelect, because a recycled row would otherwise
        // keep the previous item's state.
        if (item.isSelect) {
            holder.setImageResource(R.id.choice_box, R.mipmap.sel_che_def)
        } else {
            holder.setImageResource(R.id.choice_box, R.mipmap.box_def)
        }

        // setGone(id, true) hides the view: edit mode shows only the selection box, normal mode
        // only the more button, and types that cannot edit show neither.
        if (canEdit()) {
            if (isEdit) {
                holder.setGone(R.id.choice_box, false)
                holder.setGone(R.id.ivMoreOperate, true)
            } else {
                holder.setGone(R.id.choice_box, true)
                holder.setGone(R.id.ivMoreOperate, false)
            }
        } else {
            holder.setGone(R.id.choice_box, true)
            holder.setGone(R.id.ivMoreOperate, true)
        }

        // Only the "default" type outside edit mode tags the row "open"; an "upload" row, or any
        // row in edit mode, gets "close".
        if ("default" == type && !isEdit) {
            holder.itemView.tag = "open"
        } else {
            holder.itemView.tag = "close"
        }
    }

    fun enterEdit() {
        isEdit = true
        notifyDataSetChanged()
    }

    fun quitEdit() {
        isEdit = false
        notifyDataSetChanged()
    }
}
