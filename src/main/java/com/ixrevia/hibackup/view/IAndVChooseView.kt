/*
 * Shows a drop-down popup under an anchor view with a three-column grid of album buckets so the
 * user can pick one. refresh fills the list the adapter shares and sets the grid's bottom margin
 * from the bucket count. show highlights the current bucket and slides the grid in, and dismiss
 * slides it out and closes the popup when the animation ends. The chosen bucket reaches the caller
 * through onClick, and upArrow gets true on show and false on each close path.
 */
package com.ixrevia.hibackup.view

import android.annotation.SuppressLint
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.data.PhotoUpImageBucket
import com.ixrevia.hibackup.localfile.localImage.LocalIAVAlbumAdapter
import com.ixrevia.hibackup.utils.DensityUtil

class IAndVChooseView(private val activity: FragmentActivity, private val anchor: View, private var bucket: List<PhotoUpImageBucket>?) {
    private val view: View = LayoutInflater.from(activity).inflate(R.layout.album_choose_view, null)
    private val recyclerView = view.findViewById<RecyclerView>(R.id.dialog)
    /**
     * Backing list handed to the adapter; refresh changes it in place, so the adapter sees new
     * contents without being replaced.
     */
    private val buckets = arrayListOf<PhotoUpImageBucket>()
    private val spanCount = 3
    private val popupWindow = SupportPopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    private val adapter: LocalIAVAlbumAdapter
    var onClick: ((PhotoUpImageBucket?) -> Unit?)? = null
    var upArrow: ((Boolean) -> Unit?)? = null
    /**
     * Bucket highlighted on the next show and reported when the root view is tapped; both show and
     * item clicks replace it.
     */
    private var select: PhotoUpImageBucket? = null

    init {
        popupWindow.isTouchable = true
        popupWindow.setBackgroundDrawable(ColorDrawable())
        // Fires on every close, so after dismiss() upArrow receives false twice: once right away
        // and once when the popup really closes.
        popupWindow.setOnDismissListener {
            upArrow?.invoke(false)
        }
        adapter = LocalIAVAlbumAdapter(buckets)
        val manager = GridLayoutManager(activity, spanCount)
        view.findViewById<RecyclerView>(R.id.albumRecycler).layoutManager = manager
        view.findViewById<RecyclerView>(R.id.albumRecycler).adapter = adapter
        setObserver()
        setListener()
        // Tapping the popup's root view closes it and reports the bucket that was already
        // selected, which may be null.
        view.setOnClickListener {
            dismiss()
            onClick?.invoke(select)
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refresh(bucket: List<PhotoUpImageBucket>) {
        this.buckets.clear()
        this.buckets.addAll(bucket)
        // More than two full rows (over 6 buckets with spanCount 3) gets the smaller 170dp bottom
        // margin, and 6 or fewer gets 320dp. The cast requires the grid's parent in the layout to
        // be a RelativeLayout.
        if (bucket.size > spanCount * 2) {
            view.findViewById<RecyclerView>(R.id.dialog).layoutParams.let {
                (it as RelativeLayout.LayoutParams).let {
                    //位于底部距离合适位置
                    it.bottomMargin = DensityUtil.dip2px(activity, 170f)
                    recyclerView.layoutParams = it;
                }
            }
        } else {
            view.findViewById<RecyclerView>(R.id.dialog).layoutParams.let {
                (it as RelativeLayout.LayoutParams).let {
                    //位于底部距离合适位置
                    it.bottomMargin = DensityUtil.dip2px(activity, 320f)
                    recyclerView.layoutParams = it;
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    @SuppressLint("ResourceType")
    fun show(selectDisk: PhotoUpImageBucket?) {
        if (!activity.isDestroyed && !activity.isFinishing) {
            select = selectDisk
            // select is updated even when the popup is already open, but the highlight, animation
            // and upArrow call happen only on a fresh show.
            if (isShow()) {
                return
            }
            adapter.setmSelectID(select?.bucketId)
            adapter.notifyDataSetChanged()
            popupWindow.showAsDropDown(anchor)
            val animation = AnimationUtils.loadAnimation(activity, R.anim.device_tanslate_in)
            recyclerView.startAnimation(animation)
            upArrow?.invoke(true)
        }
    }

    fun isShow(): Boolean {
        return popupWindow.isShowing
    }

    fun dismiss() {
        // The popup stays open until the slide-out ends, so isShow() keeps returning true while it
        // plays.
        val animation = AnimationUtils.loadAnimation(activity, R.anim.device_translate_out)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation?) {
                popupWindow.dismiss()
            }

            override fun onAnimationStart(animation: Animation?) {

            }

        })
        recyclerView.startAnimation(animation)
        upArrow?.invoke(false)
    }

    /**
     * Closes at once without animation, and does nothing if the popup is already closed.
     */
    fun dismissNoAnim() {
        if (isShow()) {
            popupWindow.dismiss()
            upArrow?.invoke(false)
        }
    }

    private fun setListener() {
        adapter.setOnItemClickListener { _, _, position ->
            var selectItem: PhotoUpImageBucket? = null
            // A failing lookup is swallowed and leaves selectItem null, which turns the click into
            // a no-op.
            try {
                selectItem = adapter.getItem(position)
            } catch (e: Exception) {

            }
            if (selectItem != null) {
                // The callback runs before select is updated, and the picked bucket becomes the
                // highlight for the next show.
                onClick?.invoke(selectItem)
                select = selectItem
                dismiss()
            }
        }
    }

    private fun setObserver() {

    }
}
