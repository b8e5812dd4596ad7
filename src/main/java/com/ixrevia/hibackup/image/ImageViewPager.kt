/*
 * Decides, for a pager of zoomable image pages, when to take a touch gesture away from its
 * children. On down it records the start point and time. On move it lets a two-finger pinch pass
 * to the child. It claims a mostly vertical downward drag for drag-to-close. Otherwise it defers
 * to ScaleViewPager. The shown page comes from setItemView, and the slide-details state comes from
 * setStatus or the OnSlideDetailsListener callbacks, so both must be kept current for the checks
 * to use the right image and status.
 */
package com.ixrevia.hibackup.image

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.SSIVUtil
import com.ixrevia.hibackup.view.ScaleViewPager
import com.ixrevia.hibackup.view.SlideDetailsLayout
import com.ixrevia.hibackup.view.SlideDetailsLayout.OnSlideDetailsListener
import com.ixrevia.hibackup.view.SlideDetailsLayout.Status
import com.ixrevia.hibackup.view.subscaleview.SubsamplingScaleImageView
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 目的:拦截当前的点击事件
 */
class ImageViewPager(context: Context, attrs: AttributeSet) :
    ScaleViewPager(context, attrs), OnSlideDetailsListener {
    private var lastx: Float = 0f
    private var lasty: Float = 0f
    /**
     * System touch slop in pixels; a vertical move must exceed it before the pager claims the
     * drag.
     */
    private var mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
    private var itemView: View? = null
    /**
     * Starts as CLOSE; a downward drag is intercepted only while the status is CLOSE.
     */
    private var mStatus = Status.CLOSE
    private var mStartTime: Long = 0
    /**
     * Spacing of the first two pointers, taken at the first multi-pointer move after a down; 0
     * means not yet measured.
     */
    private var mFingerSpace = 0f

    fun setStatus(status: Status) {
        this.mStatus = status
    }

    /**
     * Page whose touch_image and slideDetailLayout views are looked up on every move; if it is
     * unset, both stay null.
     */
    fun setItemView(itemView: View) {
        this.itemView = itemView
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        try {
            val x = ev.rawX
            val y = ev.rawY
            when (ev.actionMasked) {
                // A new gesture resets the reference point, start time and finger spacing used by
                // the move checks.
                MotionEvent.ACTION_DOWN -> {
                    lastx = x
                    lasty = y
                    mStartTime = System.currentTimeMillis()
                    //双指间距初始化为0
                    mFingerSpace = 0.0f
                    return super.onInterceptTouchEvent(ev)
                }
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN -> {
                    var subsamplingScaleImageView: SubsamplingScaleImageView? = null
                    var detailsLayout: SlideDetailsLayout? = null
                    if (itemView != null) {
                        subsamplingScaleImageView = itemView!!.findViewById(R.id.touch_image)
                        detailsLayout = itemView!!.findViewById(R.id.slideDetailLayout)
                    }
                    // Pinch handling: the first multi-pointer event stores the spacing. A later
                    // change of more than MIN_MOVE_DISTANCE, at least 50 ms after the down,
                    // returns false and stops the details layout from intercepting. For example,
                    // spacing 200 then 220 gives 20 > 15, so the child keeps the gesture.
                    if (ev.pointerCount >= 2) {
                        val tempX = ev.getX(0) - ev.getX(1)
                        val tempY = ev.getY(0) - ev.getY(1)
                        val fingerSpace = (sqrt((tempX * tempX + tempY * tempY).toDouble())).toFloat()
                        if (mFingerSpace == 0f) {
                            mFingerSpace = fingerSpace
                        } else if ((System.currentTimeMillis() - mStartTime) > 50 && abs(fingerSpace - mFingerSpace) > MIN_MOVE_DISTANCE) {
                            if (detailsLayout != null) {
                                detailsLayout.setIntercept(false)
                            }
                            return false
                        }
                        return super.onInterceptTouchEvent(ev)
                    }
                    // Offsets are taken from the down position in raw screen coordinates, so dy >
                    // 0 means the finger has moved down.
                    var dy = y - lasty
                    val disy = abs(dy)
                    val disx = abs(x - lastx)
                    if (itemView != null && subsamplingScaleImageView != null) {
                        if (subsamplingScaleImageView.isOriginalScale) {
                            //原始比例时允许详情布局拦截
                            detailsLayout?.setIntercept(true)
                        } else {
                            //缩放状态下不让详情布局拦截
                            detailsLayout?.setIntercept(false)
                        }
                    }

                    //大图自身能否沿当前方向上下滚动
                    val isRealCanScroll =
                        subsamplingScaleImageView != null && SSIVUtil.canScrollVertically(
                            subsamplingScaleImageView, -dy.toInt()
                        )

                    //如果是拖拽关闭
                    //1.上下移动大于mtouchslop
                    //2.上下移动距离大于x轴水平移动距离
                    //3.当前拖拽模式是关闭模式
                    //4.当前移动的dy是向下拖拽
                    //5.当前大图处于原始比例
                    //6.当前大图不可以上下移动
                    return if (disy > mTouchSlop && disy > disx && mStatus == Status.CLOSE && dy > 0 && (subsamplingScaleImageView == null || subsamplingScaleImageView.isOriginalScale) && !isRealCanScroll) {
                        // Example: with a slop of 8, a move of dy 30 and dx 10 at original scale,
                        // in CLOSE status, on an image that cannot scroll, satisfies every
                        // condition and is intercepted.
                        true
                    } else super.onInterceptTouchEvent(ev)
                }
                // Up and any other action defer to the parent pager.
                MotionEvent.ACTION_UP -> return super.onInterceptTouchEvent(ev)
                else -> {}
            }
            return super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: ArrayIndexOutOfBoundsException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only through a catch: the exception is printed and the event is left to the
        // children.
        return false
    }

    override fun onAnimatorEnd(status: Status?) {
        // Both animation callbacks overwrite mStatus with the given status; a null status throws
        // at the !!.
        mStatus = status!!
    }

    override fun onAnimatorStart(status: Status?) {
        mStatus = status!!
    }

    companion object {
        /**
         * Minimum change in finger spacing, in pixels, that counts as a pinch.
         */
        private const val MIN_MOVE_DISTANCE = 15f
    }
}
