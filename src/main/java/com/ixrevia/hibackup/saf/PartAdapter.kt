/*
 * Fills each partition row from a SAFHelper.USBState with its display name, a usage progress bar
 * and a "used/total" label, both sizes formatted by FileUtil.
 */
package com.ixrevia.hibackup.saf

import android.widget.ProgressBar
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.FileUtil
import kotlin.math.roundToInt

class PartAdapter : BaseQuickAdapter<SAFHelper.USBState, BaseViewHolder>(R.layout.partition_item) {
    override fun convert(holder: BaseViewHolder, item: SAFHelper.USBState) {
        holder.setText(R.id.tvName, item.disPlayName)
        try {
            // For example, 30 used of 120 total gives 25. When used and total are both zero the
            // result is NaN, so roundToInt throws and the catch leaves the bar unchanged.
            val percent: Float = item.usedSpace.toFloat() / item.totalSpace * 100
            holder.getView<ProgressBar>(R.id.progress).progress = percent.roundToInt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        holder.setText(R.id.tvCap, FileUtil.formatFromSizeByByte(item.usedSpace.toFloat()) + "/" + FileUtil.formatFromSizeByByte(item.totalSpace.toFloat()))
    }
}
