/*
 * Binds each PhotoUpImageBucket to an item_local_album row: the count with thousand grouping, the
 * bucket name, a Glide cover from the bucket's first image, and a chosen marker on the row whose
 * bucketId equals mSelectID.
 */
package com.ixrevia.hibackup.localfile.localImage

import android.widget.ImageView

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.PhotoUpImageBucket

import java.text.DecimalFormat

class LocalIAVAlbumAdapter(data: List<PhotoUpImageBucket>) :
        BaseQuickAdapter<PhotoUpImageBucket, BaseViewHolder>(R.layout.item_local_album, data as MutableList<PhotoUpImageBucket>) {
    var mSelectID: String? = ""
    fun setmSelectID(id: String?) {
        this.mSelectID = id
    }

    /**
     * 按千位分组格式化数量
     * @param size Int
     * @return String
     */
    private fun changeSize(size: Int): String {
        val f = DecimalFormat()
        // In a locale whose grouping separator is a comma, a count of 12345 formats as 12,345.
        f.groupingSize = 3
        return f.format(size)
    }

    /**
     * Setting visibility in both branches keeps a recycled holder from showing an old chosen
     * marker; imageList must be non-empty, since index 0 is the cover.
     */
    override fun convert(holder: BaseViewHolder, item: PhotoUpImageBucket) {
        //设置数量
        holder.setText(R.id.albumSize, changeSize(item.count))
        //设置相册名称
        holder.setText(R.id.albumName, item.bucketName)
        //加载第一张图片作为相册封面
        Glide.with(HSApplication.mContext)
            .load(item.imageList[0].imagePath)
            .placeholder(R.mipmap.g_pic_def)
            .into(holder.getView<ImageView>(R.id.albumShow))
        //设置相册选中
        if ( item.bucketId == mSelectID) {
            holder.setVisible(R.id.chosen, true)
        } else {
            holder.setVisible(R.id.chosen, false)
        }
    }
}
