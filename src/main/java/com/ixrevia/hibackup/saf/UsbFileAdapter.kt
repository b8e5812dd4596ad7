/*
 * Binds each USBFileItem into the file_item row layout, showing an icon or thumbnail, its size,
 * name and last-modified time. The isEdit flag and the type string together set which row controls
 * are visible and how the row view is tagged. enterEdit and quitEdit flip isEdit and redraw every
 * row, so convert runs again under the new mode.
 */
package com.ixrevia.hibackup.saf

import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.ObjectKey
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.utils.FileUtil

import java.text.SimpleDateFormat
import java.util.Date

class UsbFileAdapter : BaseQuickAdapter<USBFileItem, BaseViewHolder>(R.layout.file_item) {
    var isEdit = false
        private set
    var type = "default"
    /**
     * The pattern puts three spaces between date and time, and this one formatter instance serves
     * every row.
     */
    private val formatter = SimpleDateFormat("yyyy-MM-dd   HH:mm")

    override fun convert(holder: BaseViewHolder, item: USBFileItem) {

        if (item.isDirectory) {
            // Only a directory named exactly "HiBackup" gets the backup folder icon, and
            // directories show a blank size.
            if ("HiBackup" == item.name) {
                Glide.with(context).load(R.mipmap.folder_backup)
                        .into(holder.getView<ImageView>(R.id.file_image))
            } else {
                Glide.with(context).load(R.mipmap.folder)
                        .into(holder.getView<ImageView>(R.id.file_image))
            }
            holder.setText(R.id.file_size, "")
        } else {

            if (FileIconConverter.isImage(item.name)) {
                // The key joins the name and lastModified, so "a.jpg" modified at 1000 becomes
                // "a.jpg1000". A file changed behind the same URI then gets a fresh thumbnail
                // instead of a cached one.
                val key = ObjectKey(item.name + item.lastModified)
                Glide.with(context)
                        .load(item.usbFile.uri)
                        .placeholder(R.mipmap.g_pic_def)
                        .signature(key)
                        .into(holder.getView<ImageView>(R.id.file_image))
                holder.setText(R.id.file_size, FileUtil.formatFromSizeByByte(item.length.toFloat()))
            } else {
                // A load still pending from the row's earlier image would overwrite the icon.
                Glide.with(context).clear(holder.getView<View>(R.id.file_image))
                holder.setImageResource(R.id.file_image, FileIconConverter.getFileIcon(item.name))
                holder.setText(R.id.file_size, FileUtil.formatFromSizeByByte(item.length.toFloat()))
            }
        }

        holder.setText(R.id.file_name, item.name)
        holder.setText(R.id.file_time, formatter.format(Date(item.lastModified)))
        holder.getView<View>(R.id.ivMoreOperate).tag = "ivMoreOperate"
        if (item.isSelect) {
            holder.setImageResource(R.id.choice_box, R.mipmap.sel_che_def)
        } else {
            holder.setImageResource(R.id.choice_box, R.mipmap.box_def)
        }
        // Only type "default" shows either control: the checkbox in edit mode, the more button
        // otherwise. Any other type hides both, since setGone(id, true) hides the view.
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
        // A row is tagged "open" only when type is "default" and edit mode is off. Every other
        // case is tagged "close".
        if (type == "default" && !isEdit) {
            holder.itemView.tag = "open"
        } else {
            holder.itemView.tag = "close"
        }
    }

    private fun canEdit(): Boolean {
        return type == "default"
    }

    /**
     * notifyDataSetChanged makes every bound row run convert again, so the new isEdit value
     * reaches the controls and tags.
     */
    fun enterEdit() {
        isEdit = true
        notifyDataSetChanged()
    }

    fun quitEdit() {
        isEdit = false
        notifyDataSetChanged()
    }
}
