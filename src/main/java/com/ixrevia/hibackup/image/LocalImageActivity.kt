/*
 * Shows the images in LocalImageManager.source in a swipeable pager, starting at
 * LocalImageManager.index, with a slide-up details panel per page and buttons to move, copy,
 * delete or open the shown file. LocalImageManager.index is kept equal to the selected page, so
 * every action, the title and the result returned on exit refer to the image on screen. Move and
 * copy fill the shared SAFOpBoard and open TransActivity to choose a path, and the transfer task
 * runs in onActivityResult; delete asks for confirmation and runs the task at once. After a
 * successful move or delete, "LOCAL_DATA_CHANGE" is posted on EventBus and removeCurImage drops
 * the entry and rebuilds the pages. Entry and exit use a shared-element transition on the current
 * page's image view.
 */
package com.ixrevia.hibackup.image

import a_vcard.android.text.TextUtils
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.transition.TransitionSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.SharedElementCallback
import androidx.exifinterface.media.ExifInterface
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.backup.BackUpUtil
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.localfile.LocalFileFragment
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.Op
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.SSIVUtil
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.ToolUtils
import com.ixrevia.hibackup.view.SlideDetailsLayout
import com.ixrevia.hibackup.view.subscaleview.ImageSource
import com.ixrevia.hibackup.view.subscaleview.SubsamplingScaleImageView
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import org.greenrobot.eventbus.EventBus

/**
 * Pages are found again through view tags equal to their position, set in
 * ImageAdapter.instantiateItem, so every findViewWithTag(position) here depends on that tag.
 */
class LocalImageActivity: AppCompatActivity() {

    companion object {
        const val TAG = "LocalImageActivity"
        const val IMG_DETAIL = 18

        /**
         * Key under which the current page's image view is placed in the shared-element map in
         * onMapSharedElements.
         */
        const val SHARED_IMAGE = "shared_image"
    }

    /**
     * Image on screen; the title and the "open with" button read it, and it is updated on page
     * change and after removal.
     */
    var curImage: HSFileItem? = null
    lateinit var adapter: ImageAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        initView()
        initData()
    }

    private fun initView() {
        // getOrNull returns null when the stored index is outside the list, and setup then stops
        // here.
        val item = LocalImageManager.source.getOrNull(LocalImageManager.index) ?: return
        curImage = item
        findViewById<TextView>(R.id.tvTitle).text = curImage?.fileName
        adapter = ImageAdapter(this)
        findViewById<ImageViewPager>(R.id.image_pager).adapter = adapter
        // onPageScrolled fires repeatedly while dragging, so each frame closes the neighbours'
        // details panels and points the pager's gesture handling at the page tagged with the
        // current position.
        findViewById<ImageViewPager>(R.id.image_pager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                resumeLargeImage(position)
                updateCurrentView(position)
                findViewById<ImageViewPager>(R.id.image_pager).setNewMotionEvent(true)
                // findViewWithTag can return null if that page has not been instantiated yet.
                findViewById<ImageViewPager>(R.id.image_pager).setItemView(findViewById<ImageViewPager>(R.id.image_pager).findViewWithTag<View>(position))
            }
            override fun onPageSelected(position: Int) {
                val current = LocalImageManager.source.getOrNull(position) ?: return
                // Keeping the shared index in step with the selection is what makes move, copy,
                // delete and the exit result act on this page.
                LocalImageManager.index = position
                curImage = current
                findViewById<TextView>(R.id.tvTitle).text = curImage?.fileName
                // A newly selected page starts with its details panel closed.
                findViewById<ImageViewPager>(R.id.image_pager).setStatus(SlideDetailsLayout.Status.CLOSE)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        findViewById<ImageViewPager>(R.id.image_pager).currentItem = LocalImageManager.index
        findViewById<ImageView>(R.id.imgBack).setOnClickListener {
            finishAfterTransition()
        }

        findViewById<LinearLayout>(R.id.llNewVerticalOperation).visibility = View.VISIBLE

        findViewById<TextView>(R.id.tvMove).setOnClickListener {
            // Ignores a second tap arriving too quickly, so the transfer screen is not opened
            // twice.
            if (ToolUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val intent = Intent(this, TransActivity::class.java)
            // The operation, source and file list go on the shared SAFOpBoard before the path
            // chooser starts; onActivityResult then runs the task from the same board.
            SAFOpBoard.op = Op.Move
            SAFOpBoard.from = From.Local
            val current = LocalImageManager.source.getOrNull(LocalImageManager.index) ?: return@setOnClickListener
            val tmpItem = LocalFileItem().apply {
                file = File(current.filePath)
            }
            SAFOpBoard.opLocalFiles = arrayListOf(tmpItem)
            // TransActivity is opened in path-choosing mode, and its result comes back with
            // CHOOSE_PATH_CODE.
            intent.putExtra("type", "choose_path")
            startActivityForResult(intent, UsbFileFragment.CHOOSE_PATH_CODE)
        }

        findViewById<TextView>(R.id.tvCopy).setOnClickListener {
            if (ToolUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val intent = Intent(this, TransActivity::class.java)
            // Same flow as move except for Op.Copy; onActivityResult installs the removal callback
            // only for Move, so a copied image stays in the pager.
            SAFOpBoard.op = Op.Copy
            SAFOpBoard.from = From.Local
            val current = LocalImageManager.source.getOrNull(LocalImageManager.index) ?: return@setOnClickListener
            val tmpItem = LocalFileItem().apply {
                file = File(current.filePath)
            }
            SAFOpBoard.opLocalFiles = arrayListOf(tmpItem)
            intent.putExtra("type", "choose_path")
            startActivityForResult(intent, UsbFileFragment.CHOOSE_PATH_CODE)
        }

        findViewById<TextView>(R.id.tvDelete).setOnClickListener {
            if (ToolUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }
            // Delete needs no target path, so after confirmation the task is started directly
            // instead of going through TransActivity.
            DialogUtil.confirmMessage(this, R.string.confirm_delete_select, "") { di, _ ->
                di.dismiss()
                SAFOpBoard.op = Op.Delete
                SAFOpBoard.from = From.Local
                val current = LocalImageManager.source.getOrNull(LocalImageManager.index) ?: return@confirmMessage
                val tmpItem = LocalFileItem().apply {
                    file = File(current.filePath)
                }
                SAFOpBoard.opLocalFiles = arrayListOf(tmpItem)
                TransDialogUtil.easyDoTask(this)
                // The dismiss callback removes the page only if sucLocalItemList is non-empty, so
                // a failed delete leaves the pager unchanged.
                TransDialogUtil.dialogDismiss = {
                    if (SAFOpBoard.sucLocalItemList.isNotEmpty()) {
                        EventBus.getDefault().post("LOCAL_DATA_CHANGE")
                        removeCurImage()
                    }
                }
            }
        }

        findViewById<TextView>(R.id.tvOtherOpen).setOnClickListener {
            if (ToolUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }
            // Opens curImage with an external app; curImage is forced non-null here.
            FileUtil.openFile(this, curImage!!.filePath, true)
        }
    }


    private fun initData() {
        // Closing by the pager's own gesture goes through finishAfterTransition, so the "position"
        // result is still set.
        findViewById<ImageViewPager>(R.id.image_pager).setIAnimClose {
            finishAfterTransition()
        }
        /**
         * DIY 退出动画、顺滑动画、过渡动画
         */
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
                // If the current page is not found, the map is left as the system filled it; if
                // the page has no image view, the map is emptied and no element is shared.
                val currentItemView = findViewById<ImageViewPager>(R.id.image_pager).findViewWithTag<ViewGroup>(LocalImageManager.index) ?: return
                val shareView = currentItemView.findViewById<View>(R.id.touch_image)
                sharedElements!!.clear()
                if (shareView == null) {
                    return
                }
                SSIVUtil.valid = false
                sharedElements[SHARED_IMAGE] = shareView
            }

            override fun onSharedElementStart(
                sharedElementNames: MutableList<String>?,
                sharedElements: MutableList<out View>?,
                sharedElementSnapshots: MutableList<out View>?
            ) {
                super.onSharedElementStart(sharedElementNames, sharedElements, sharedElementSnapshots)
                // Enter and exit transitions are rebuilt from the actual shared views each time a
                // transition starts.
                window.sharedElementEnterTransition = buildTransition(sharedElements)
                window.sharedElementExitTransition = buildTransition(sharedElements)
            }

            private fun buildTransition(shareViewList: MutableList<out View>?): TransitionSet {
                val transitionSet = TransitionSet()
                // With no shared views an empty TransitionSet is returned, so no custom animation
                // runs.
                if (shareViewList == null || shareViewList.isEmpty()) {
                    return transitionSet
                }
                // Fade, transform, bounds and a scale-type change run together on the subsampling
                // image view.
                transitionSet.addTransition(SSIVUtil.MyFade())
                transitionSet.addTransition(SSIVUtil.MyChangeTransform())
                transitionSet.addTransition(SSIVUtil.MyChangeBounds())
                transitionSet.addTransition(SSIVUtil.ChangeSSIVScaleType())
                return transitionSet
            }

        })
    }

    /**
     * 选择路径的回调
     * @param requestCode 请求码
     * @param resultCode 结果 RESULT_OK 或 RESULT_CANCELED
     * @param data 数据
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Runs only for the path chooser's OK result and only while the activity is still alive;
        // the operation was already placed on SAFOpBoard by the move or copy button.
        if (requestCode == UsbFileFragment.CHOOSE_PATH_CODE && resultCode == Activity.RESULT_OK && !isDestroyed) {
            TransDialogUtil.easyDoTask(this)
            // Only a move takes the file out of this folder, so only a move removes the page after
            // success.
            if (SAFOpBoard.op == Op.Move) {
                TransDialogUtil.dialogDismiss = {
                    if (SAFOpBoard.sucLocalItemList.isNotEmpty()) {
                        EventBus.getDefault().post("LOCAL_DATA_CHANGE")
                        removeCurImage()
                    }
                }
            }
        }
    }

    /**
     * 在图片切换时，更新手势可用的视图范围
     */
    fun updateCurrentView(position: Int) {
        val viewWithTag = findViewById<ImageViewPager>(R.id.image_pager).findViewWithTag<View>(position)
        // The page tagged with this position is cast to ViewGroup and handed to the pager as the
        // view that receives gestures.
        val rootview = viewWithTag as ViewGroup
        findViewById<ImageViewPager>(R.id.image_pager).setCurrentShowView(rootview)
    }

    /**
     * 收起相邻页面展开的详情面板
     */
    private fun resumeLargeImage(position: Int) {
        // The 20 ms delay lets the pager settle before the neighbouring pages are looked up by
        // tag.
        Handler().postDelayed({
            // 上一个
            val leftP = position - 1
            // For position 3 in a list of 5, pages 2 and 4 have any open details panel closed;
            // neighbours not currently created are skipped.
            if (leftP >= 0 && leftP in 0 until LocalImageManager.source.size) {
                val leftView = findViewById<ImageViewPager>(R.id.image_pager).findViewWithTag<ViewGroup>(leftP)
                if (leftView != null) {
                    val leftLayout = leftView.findViewById<SlideDetailsLayout>(R.id.slideDetailLayout)
                    if (leftLayout.status != SlideDetailsLayout.Status.CLOSE) {
                        leftLayout.smoothClose(false)
                    }
                }
            }
            // 下一个
            val rightP = position + 1
            if (rightP >= 0 && rightP in 0 until LocalImageManager.source.size) {
                val rightView = findViewById<ImageViewPager>(R.id.image_pager).findViewWithTag<ViewGroup>(rightP)
                if (rightView != null) {
                    val rightLayout = rightView.findViewById<SlideDetailsLayout>(R.id.slideDetailLayout)
                    if (rightLayout.status != SlideDetailsLayout.Status.CLOSE) {
                        rightLayout.smoothClose(false)
                    }
                }
            }
        }, 20)
    }

    /**
     * Returns the index of the image being shown as "position" so the caller can match its list to
     * it.
     */
    override fun finishAfterTransition() {
        val intent = Intent()
        intent.putExtra("position", LocalImageManager.index)
        setResult(RESULT_OK, intent)
        super.finishAfterTransition()
    }

    /**
     * 移除当前大图
     */
    fun removeCurImage() {
        // Removes the shown image from the shared list, which also shrinks the list that the
        // adapter and any caller read.
        LocalImageManager.source.removeAt(LocalImageManager.index)
        setResult(RESULT_OK)
        // An empty list leaves nothing to show, so the activity closes.
        if (LocalImageManager.source.size == 0) {
            finish()
            return
        }
        // Clamps the index after removing the last item: with 5 items and index 4, removal leaves
        // 4 items and the index drops to 3, the new last image.
        while (LocalImageManager.index >= LocalImageManager.source.size) {
            LocalImageManager.index --
        }
        curImage = LocalImageManager.source.getOrNull(LocalImageManager.index)
        findViewById<TextView>(R.id.tvTitle).text = curImage?.fileName
        // getItemPosition returns POSITION_NONE, so this rebuilds every page and the tags match
        // the shifted positions again.
        adapter.notifyDataSetChanged()
    }

    /**
     * Builds one page per entry of LocalImageManager.source, reading the list live, so removals
     * show after notifyDataSetChanged.
     */
    inner class ImageAdapter(private val context: Activity): PagerAdapter() {
        override fun getCount(): Int {
            return LocalImageManager.source.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflated without a parent and then added to the container by hand; the view itself
            // is the page key checked in isViewFromObject.
            val view = context.layoutInflater.inflate(R.layout.item_image, null)
            container.addView(view)
            val slideDetailLayout = view.findViewById<SlideDetailsLayout>(R.id.slideDetailLayout)
            slideDetailLayout.setOnSlideDetailsListener(findViewById<ImageViewPager>(R.id.image_pager))
            val imageSSIV = view.findViewById<SubsamplingScaleImageView>(R.id.touch_image)
            // Rotation is taken from the file's EXIF orientation tag.
            imageSSIV.orientation = SubsamplingScaleImageView.ORIENTATION_USE_EXIF

            // An out-of-range position yields a page with no image, no info and no tag.
            val item = LocalImageManager.source.getOrNull(position) ?: return view
            val target = SSIVUtil.GifTarget(imageSSIV)
            val file = File(item.filePath)
            // GIFs go through Glide into SSIVUtil.GifTarget with disk and memory caching off; the
            // extension test matches only ".gif" and ".GIF".
            if (item.filePath.endsWith(".gif") || item.filePath.endsWith(".GIF")) {
                Glide
                    .with(context)
                    .asGif()
                    .load(item.filePath)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(target)
            } else {
                // BMP and ICO files, matched case-insensitively, are decoded with tiling disabled;
                // other formats use the default tiled decoding.
                if (file.path.endsWith(".bmp", true) || file.path.endsWith(".ico", true)) {
                    imageSSIV.setImage(ImageSource.uri(Uri.fromFile(file)).tilingDisabled())
                } else {
                    imageSSIV.setImage(ImageSource.uri(Uri.fromFile(file)))
                }
            }

            view.findViewById<TextView>(R.id.info).text = context.getString(R.string.file_name) + file.name
            // The shown path swaps the LocalFileFragment.ROOT prefix, and the TF card path when
            // one is known, for readable labels.
            var tmpPathName = item.filePath.replace(LocalFileFragment.ROOT, getString(R.string.baby_upload_local))
            if (!TextUtils.isEmpty(StorageHelper.TFCARD)) {
                tmpPathName = tmpPathName.replace(StorageHelper.TFCARD, getString(R.string.tf_card))
            }
            view.findViewById<TextView>(R.id.path).text = context.getString(R.string.img_path) + tmpPathName
            // Tagging with the position is how the activity's findViewWithTag calls find this
            // page.
            view.tag = position

            try {
                // EXIF is read from a stream that use closes after parsing; any failure below is
                // caught at the bottom, leaving the remaining info fields as the layout defines
                // them.
                val exif = FileInputStream(file).use { ExifInterface(it) }
                var dataTimeStr: String? = null
                try {
                    val dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME)
                    // The EXIF date string is parsed as "yyyy:MM:dd HH:mm:ss"; a missing or
                    // malformed value throws, is ignored, and the date row is hidden.
                    dataTimeStr = BackUpUtil.timeFormat(SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(dateTime).time)
                }catch (e: Exception) {
                }
                if (dataTimeStr.isNullOrEmpty()) {
                    view.findViewById<TextView>(R.id.date).visibility = View.GONE
                }else {
                    view.findViewById<TextView>(R.id.date).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.date).text = context.getString(R.string.img_time) + dataTimeStr
                }
                // exif 数据
                view.findViewById<TextView>(R.id.mTime).visibility = View.VISIBLE
                // Modified time comes from the file system, not from EXIF, so it is shown whenever
                // the EXIF parse succeeded.
                view.findViewById<TextView>(R.id.mTime).text = context.getString(R.string.img_mTime) + ToolUtils.formatTime(file.lastModified(), "yyyy-MM-dd HH:mm")
                val make = exif.getAttribute(ExifInterface.TAG_MAKE) ?: ""
                val model = exif.getAttribute(ExifInterface.TAG_MODEL) ?: ""
                // The camera row is hidden only when both make and model are empty; with only one
                // present the text keeps a stray space.
                if (make.isNullOrEmpty() && model.isNullOrEmpty()) {
                    view.findViewById<TextView>(R.id.camera).visibility = View.GONE
                }else {
                    view.findViewById<TextView>(R.id.camera).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.camera).text = context.getString(R.string.img_model) + "$make $model"
                }

                // TAG_IMAGE_LENGTH is the height, so a 4000-wide, 3000-high photo shows as
                // 3000*4000; a missing or "0" value hides the row.
                val imgHeight = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH)
                val imgWidth = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH)
                if (imgHeight.isNullOrEmpty() || imgWidth.isNullOrEmpty()
                    || imgHeight == "0" || imgWidth == "0"
                ) {
                    view.findViewById<TextView>(R.id.size).visibility = View.GONE
                } else {
                    view.findViewById<TextView>(R.id.size).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.size).text = context.getString(R.string.dimensions) + imgHeight + "*" + imgWidth
                }
                view.findViewById<TextView>(R.id.length).text = context.getString(R.string.img_size) + FileUtil.formatFromSizeByByte(file.length().toFloat())
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Page 0 is registered with the pager as soon as it is built, since no other step here
            // does so before the first scroll.
            if (position == 0) {
                if (context is LocalImageActivity) {
                    context.updateCurrentView(position)
                }
                findViewById<ImageViewPager>(R.id.image_pager).setItemView(view)
            }
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removes the page view given back by instantiateItem.
            container.removeView(obj as View)
        }

        override fun getItemPosition(`object`: Any): Int {
            // Every page is treated as changed, so notifyDataSetChanged recreates all of them
            // after a removal.
            return POSITION_NONE
        }
    }
}
