/*
 * Plays the item background animation on the row at a given adapter position just before the
 * RecyclerView next draws.
 */
package com.ixrevia.hibackup.localfile

import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.ToolUtils

class RecyclerViewPreDrawListener(
    private val recyclerView: RecyclerView,
    private val pos: Int
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removed first so the animation runs only once.
        recyclerView.viewTreeObserver.removeOnPreDrawListener(this)
        // Does nothing if that row is not laid out.
        recyclerView.findViewHolderForAdapterPosition(pos)?.itemView?.apply {
            ToolUtils.itemBgAnim(findViewById<RelativeLayout>(R.id.rl_file_item))
        }
        return true
    }
}
