/*
 * One-shot pre-draw hook that plays the item background animation on the row at a given adapter
 * position, once the RecyclerView is about to draw.
 */
package com.ixrevia.hibackup.saf

import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.ToolUtils

class RecyclerViewPreDrawListener(
    private val recyclerView: RecyclerView,
    private val position: Int
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removed first, so the animation runs only once, not on every frame.
        recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
        val targetViewHolder = recyclerView.findViewHolderForAdapterPosition(position)
        // The holder is null when that position is not laid out, and then nothing is animated.
        if (targetViewHolder != null) {
            val view = targetViewHolder.itemView
            val rlItem = view.findViewById<RelativeLayout>(R.id.rl_file_item)
            ToolUtils.itemBgAnim(rlItem)
        }
        // Returning true lets the current frame draw.
        return true
    }
}
