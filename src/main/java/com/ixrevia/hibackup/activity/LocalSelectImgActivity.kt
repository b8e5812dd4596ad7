/*
 * Lets the user pick feedback images from one local album at a time and, on confirm, appends the
 * chosen paths to the shared FeedbackPictureManager.feedList. LocalDataHelper loads the albums in
 * the background, and its callback fills the IAndVChooseView dropdown and shows the first album.
 * Tapping the title opens or closes the dropdown. Choosing another album refills the grid through
 * showBucket and keeps the current picks. The picks are capped at the room left in feedList when
 * the screen opened.
 */
package com.ixrevia.hibackup.activity

import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.data.PhotoUpImageBucket
import com.ixrevia.hibackup.data.UmAppConstants
import com.ixrevia.hibackup.feedback.FeedbackPictureManager
import com.ixrevia.hibackup.feedback.bean.FeedbackPictureBean
import com.ixrevia.hibackup.localfile.LocalDataHelper
import com.ixrevia.hibackup.utils.ScreenUtils
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.utils.UmAppUtil
import com.ixrevia.hibackup.view.IAndVChooseView

/**
 * 意见反馈图片选择: picks local images, one album at a time (chosen from the title), and adds them
 * to FeedbackPictureManager.feedList, up to MAX_COUNT pictures in all.
 */
class LocalSelectImgActivity : BaseActivity() {
    private lateinit var tvEmpty: TextView
    private lateinit var chooseView: IAndVChooseView
    private var buckets: List<PhotoUpImageBucket> = emptyList()
    private var curBucket: PhotoUpImageBucket? = null
    private var albumOpen = false
    private val images = arrayListOf<String>()
    /**
     * Holds the chosen image paths and is kept across album switches, so picks from several albums
     * add up. Entries are matched by path string.
     */
    private val selected = arrayListOf<String>()
    private val adapter = ImageAdapter()
    /**
     * The room left in the shared list when the screen opened. For example, MAX_COUNT 4 with 1
     * picture already attached gives 3. The value is not recomputed while the screen is open.
     */
    private var maxSelect = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_select_img)
        initBaseActivity()
        setLeftBtn(0, R.string.cancel)
        setRightBtn(0, R.string.confirm)
        maxSelect = FeedbackPictureManager.MAX_COUNT - FeedbackPictureManager.feedList.size
        tvEmpty = findViewById<TextView>(R.id.tv_empty)!!
        val rvImages = findViewById<RecyclerView>(R.id.rv_images)!!
        rvImages.layoutManager = GridLayoutManager(this, SPAN_COUNT)
        rvImages.adapter = adapter
        chooseView = IAndVChooseView(this, findViewById<View>(R.id.top_bar)!!, null)
        // Choosing the album already shown does nothing, so the grid is not rebuilt.
        chooseView.onClick = { bucket ->
            if (bucket != null && bucket !== curBucket) showBucket(bucket)
        }
        chooseView.upArrow = { up ->
            albumOpen = up
            refreshTitle()
        }
        findViewById<View>(R.id.top_bar_title)!!.setOnClickListener {
            UmAppUtil.feedBackEvent(UmAppConstants.UMID_feedBackSelect_label_albumList)
            if (chooseView.isShow()) {
                chooseView.dismiss()
            } else if (buckets.isNotEmpty()) {
                chooseView.show(curBucket)
            }
        }
        refreshTitle()
        loadAlbums()
    }

    private fun loadAlbums() {
        val helper = LocalDataHelper.getHelper()
        helper.init(this, null, LocalDataHelper.DataType.IMAGE_BUCKET)
        helper.setGetAlbumList { list ->
            if (isFinishing || isDestroyed) return@setGetAlbumList
            buckets = list
            chooseView.refresh(list)
            // With no albums, only the empty hint is shown, and the title keeps the default
            // local-image label because no album is chosen.
            if (list.isEmpty()) {
                tvEmpty.visibility = View.VISIBLE
            } else {
                showBucket(list[0])
            }
        }
        helper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun showBucket(bucket: PhotoUpImageBucket) {
        curBucket = bucket
        images.clear()
        for (item in bucket.imageList) {
            images.add(item.imagePath)
        }
        adapter.notifyDataSetChanged()
        tvEmpty.visibility = if (images.isEmpty()) View.VISIBLE else View.GONE
        refreshTitle()
    }

    private fun refreshTitle() {
        val name = curBucket?.bucketName ?: getString(R.string.local_image)
        // The arrow points up while the dropdown is open. For example, an album named Camera reads
        // "Camera ▼" while the dropdown is closed.
        setCenterTitle(name + if (albumOpen) " ▲" else " ▼")
    }

    private fun toggle(position: Int) {
        val path = images[position]
        // remove returns true when the path was already chosen, so a second tap unselects it, and
        // only new picks are checked against maxSelect. For example, with maxSelect 3 and three
        // images chosen, a fourth tap shows the limit toast, which names MAX_COUNT.
        if (!selected.remove(path)) {
            if (selected.size >= maxSelect) {
                ToastUtil.showShortToast(R.string.select_img_max, FeedbackPictureManager.MAX_COUNT)
                return
            }
            selected.add(path)
        }
        adapter.notifyItemChanged(position)
    }

    override fun onTopBarClickLeft() {
        UmAppUtil.feedBackEvent(UmAppConstants.UMID_feedBackSelect_label_cancel)
        finish()
    }

    override fun onTopBarClickRight() {
        UmAppUtil.feedBackEvent(UmAppConstants.UMID_feedBackSelect_label_sure)
        // Paths are appended in tap order. The left button finishes the screen without touching
        // feedList.
        for (path in selected) {
            FeedbackPictureManager.feedList.add(FeedbackPictureBean().apply { this.path = path })
        }
        finish()
    }

    override fun onDestroy() {
        chooseView.dismissNoAnim()
        super.onDestroy()
    }

    private inner class ImageAdapter : RecyclerView.Adapter<ImageAdapter.Holder>() {
        /**
         * Cells are square. For example, a 1080-pixel-wide screen gives 270-pixel rows across 4
         * columns. The size is computed once, on first use.
         */
        private val cellSize by lazy { ScreenUtils.getScreenWidth(this@LocalSelectImgActivity) / SPAN_COUNT }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_select_img, parent, false)
            view.layoutParams.height = cellSize
            return Holder(view)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val path = images[position]
            Glide.with(this@LocalSelectImgActivity).load(path).into(holder.ivImage)
            val checked = selected.contains(path)
            holder.tvCheck.setBackgroundColor(if (checked) Color.parseColor("#1E88E5") else Color.parseColor("#66000000"))
            holder.tvCheck.text = if (checked) getString(R.string.select_img_checked) else ""
            holder.itemView.setOnClickListener {
                // The position is read at click time because the bound position can go stale after
                // other changes. NO_POSITION means the item is being removed, so the tap is
                // ignored.
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) toggle(pos)
            }
        }

        override fun getItemCount(): Int = images.size

        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val ivImage: ImageView = itemView.findViewById<ImageView>(R.id.iv_image)!!
            val tvCheck: TextView = itemView.findViewById<TextView>(R.id.tv_check)!!
        }
    }

    companion object {
        private const val SPAN_COUNT = 4
    }
}
