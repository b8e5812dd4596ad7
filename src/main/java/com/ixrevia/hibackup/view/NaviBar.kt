/*
 * Keeps a horizontal breadcrumb bar in step with the current location in a tree of items of type
 * T, and subclasses supply paths, names, the root test and parent lookup. Setting root clears the
 * bar. Setting currentFile does one of three things: it trims crumbs back to a known entry,
 * rebuilds the whole chain from the root, or appends one crumb, and then scrolls to the right end.
 * Each crumb view carries its item in tag, and tapping a crumb other than the current one calls
 * onClick.
 */
package com.ixrevia.hibackup.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.R
import com.socks.library.KLog

abstract class NaviBar<T : Any?> : FrameLayout {

    private lateinit var view: View
    private var type: String? = ""
    private var selectPath: Boolean = false

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        // The styled attributes array must be recycled once the values are read.
        val obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.NaviBar)
        selectPath = obtainStyledAttributes.getBoolean(R.styleable.NaviBar_selectPath, false)
        type = obtainStyledAttributes.getString(R.styleable.NaviBar_type)
        obtainStyledAttributes.recycle()
        view = LayoutInflater.from(context).inflate(R.layout.include_navi, null)
        addView(view)
    }

    companion object {
        const val TYPE_DEFAULT = "default"
        const val TAG = "NaviBar"
    }

    var onClick: ((T) -> Unit?)? = null

    /**
     * Clearing both containers makes the next currentFile assignment rebuild the chain from the
     * new root.
     */
    var root: T? = null
        set(value) {
            field = value
            findViewById<LinearLayout>(R.id.llDiskRootPath).removeAllViews()
            findViewById<LinearLayout>(R.id.mLinearTopNavi).removeAllViews()
        }

    /**
     * Does nothing while root is null; the label comes from root(), which defaults to name().
     */
    open fun addRootItem() {
        if (root == null) {
            return
        }
        val viewRoot = LayoutInflater.from(context).inflate(R.layout.file_navi_root_item, null)
        viewRoot.findViewById<TextView>(R.id.mTvNaviItem).text = root(root!!)
        viewRoot.tag = root
        viewRoot.setOnClickListener {
            val osFile: DocumentFile = (it.tag as DocumentFile)
            // The root crumb compares the item itself with currentFile, whereas path crumbs
            // compare absolutePath strings.
            if (osFile != currentFile) {
                onClick?.invoke(it.tag as T)
            }
        }
        findViewById<LinearLayout>(R.id.llDiskRootPath).addView(viewRoot)
    }


    var currentFile: T? = null
        set(value) {
            field = value

            findViewById<LinearLayout>(R.id.llNavi).visibility = View.VISIBLE

            // Reaching the root leaves only the root crumb in the bar.
            if (isRoot(currentFile as T)) {
                findViewById<LinearLayout>(R.id.llDiskRootPath).removeAllViews()
                findViewById<LinearLayout>(R.id.mLinearTopNavi).removeAllViews()
                addRootItem()
                return
            }
            val temp = arrayListOf<View>()
            // Index of the crumb whose path equals the new current item, or Int.MAX_VALUE if none
            // matches. Crumbs after the match are collected and removed. For example, crumbs A,
            // A/B, A/B/C with current A/B give matchIndex 1 and drop A/B/C.
            var matchIndex = Int.MAX_VALUE
            for (index in 0 until findViewById<LinearLayout>(R.id.mLinearTopNavi).childCount) {
                val child = findViewById<LinearLayout>(R.id.mLinearTopNavi).getChildAt(index)
                if (absolutePath(child.tag as T) == absolutePath(currentFile as T)) {
                    matchIndex = index
                }
                if (index > matchIndex) {
                    temp.add(child)
                }
            }
            temp.forEach {
                findViewById<LinearLayout>(R.id.mLinearTopNavi).removeView(it)
            }

            // A match means the user went back to an existing crumb, so trimming is all that is
            // needed.
            if (matchIndex != Int.MAX_VALUE) {
                return
            }

            // With no root crumb yet, the chain is built by walking parent() up from the current
            // item until isRoot is true, so parent() must reach a root or this loop never ends.
            // Each crumb is inserted at index 0, so the bar reads from the root side.
            if (findViewById<LinearLayout>(R.id.llDiskRootPath).childCount == 0) {
                addRootItem()
                var file = currentFile
                while (!isRoot(file as T)) {
                    KLog.i(TAG, absolutePath(file as T))
                    val view = LayoutInflater.from(context).inflate(R.layout.file_navi_item, null)
                    view.findViewById<TextView>(R.id.mTvNaviItem).text = name(file as T)
                    view.tag = file
                    view.setOnClickListener {
                        if (absolutePath(it.tag as T) != absolutePath(currentFile as T)) {
                            if (onClick != null) {
                                onClick?.invoke(it.tag as T)
                            }
                        }
                    }
                    findViewById<LinearLayout>(R.id.mLinearTopNavi).addView(view, 0)
                    file = parent(file as T)
                }
            } else {
                // Otherwise the new item is appended as a single crumb after the last one, e.g.
                // crumbs A, A/B with current A/B/C become A, A/B, A/B/C.
                val view = LayoutInflater.from(context).inflate(R.layout.file_navi_item, null)
                view.findViewById<TextView>(R.id.mTvNaviItem).text = name(currentFile as T)
                view.tag = currentFile
                view.setOnClickListener {
                    if (absolutePath(it.tag as T) != absolutePath(currentFile as T)) {
                        if (onClick != null) {
                            onClick?.invoke(it.tag as T)
                        }
                    }
                }
                findViewById<LinearLayout>(R.id.mLinearTopNavi).addView(view)
            }
            // Posted so the scroll runs after the new crumbs are laid out and the scroll range
            // includes them.
            findViewById<HorizontalScrollView>(R.id.mTopNaviScroll).post {
                findViewById<HorizontalScrollView>(R.id.mTopNaviScroll).fullScroll(View.FOCUS_RIGHT)
            }
        }

    fun setShadowVisible(visible: Boolean) {
        findViewById<ImageView>(R.id.shadow).visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * 路径全称
     */
    abstract fun absolutePath(file: T?): String?

    /**
     * 文件名称
     */
    abstract fun name(file: T?): String?

    /**
     * 获得根目录的名称
     */
    open fun root(file: T?): String? {
        return name(file)
    }

    /**
     * 当前file是否为根目录
     */
    abstract fun isRoot(file: T?): Boolean

    /**
     * 上级目录
     */
    abstract fun parent(file: T?): T?
}
