/*
 * Connects SuperSwipeRefreshLayout pull callbacks to a label and an icon. While the user drags,
 * onPullEnable switches between pull and release text and arrow images. onRefresh runs the
 * supplied refresh lambda and then loops a refreshing animation. Pull distance is ignored.
 */
package com.ixrevia.hibackup.utils

import android.graphics.drawable.AnimationDrawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.view.SuperSwipeRefreshLayout

class RefreshListener(val tv: TextView, val img: ImageView, val refresh: () -> Unit) :
    SuperSwipeRefreshLayout.OnPullRefreshListener {
    override fun onRefresh() {
        refresh()
        tv.text = getString(R.string.refreshing)
        // Clears the foreground bitmap so the animated background is visible.
        img.setImageBitmap(null)
        img.setBackgroundResource(R.drawable.animation_refreshing_list)
        // This cast requires animation_refreshing_list to be an AnimationDrawable, or it throws
        // ClassCastException.
        val animationDrawable = img.background as AnimationDrawable
        animationDrawable.isOneShot = false
        // start() does nothing while the animation runs, so stopping first restarts it at frame
        // one.
        if (animationDrawable.isRunning) {
            animationDrawable.stop()
        }
        animationDrawable.start()
    }

    override fun onPullDistance(distance: Int) {

    }

    override fun onPullEnable(enable: Boolean) {
        tv.text = if (enable) getString(R.string.release_to_refresh)
        else getString(R.string.pull_to_refresh)
        // Clears any refresh animation left from an earlier cycle before the arrow is drawn.
        img.setImageBitmap(null)
        img.setBackgroundResource(R.color.translucent)
        img.visibility = View.VISIBLE
        if (enable) {
            img.setImageResource(R.mipmap.refresh_up)
        } else {
            img.setImageResource(R.mipmap.refresh_down)
        }
    }
}
