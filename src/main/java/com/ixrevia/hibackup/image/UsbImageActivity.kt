/*
 * Shows a swipeable, full-screen gallery of USB images. The list and the current position live in
 * UsbImageManager.source and UsbImageManager.index, which the adapter, the page listener and
 * removeCurImage all read and change. Move, copy and delete first write the operation onto the
 * shared SAFOpBoard. Move and copy then open TransActivity to pick a destination, while delete
 * runs TransDialogUtil directly. On success the current entry is removed and the pager is rebuilt.
 * The enter transition maps the tagged page's image as the shared element, and
 * finishAfterTransition returns the index that was last shown.
 */
package com.ixrevia.hibackup.image

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.transition.TransitionSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.SharedElementCallback
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import androidx.exifinterface.media.ExifInterface.TAG_DATETIME
import androidx.exifinterface.media.ExifInterface.TAG_IMAGE_LENGTH
import androidx.exifinterface.media.ExifInterface.TAG_IMAGE_WIDTH
import androidx.exifinterface.media.ExifInterface.TAG_MAKE
import androidx.exifinterface.media.ExifInterface.TAG_MODEL
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.backup.BackUpUtil
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.Op
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.SSIVUtil
import com.ixrevia.hibackup.utils.ToolUtils
import com.ixrevia.hibackup.utils.mTime
import com.ixrevia.hibackup.utils.getPartOf
import com.ixrevia.hibackup.view.SlideDetailsLayout
import com.ixrevia.hibackup.view.subscaleview.ImageSource
import com.ixrevia.hibackup.view.subscaleview.SubsamplingScaleImageView
import com.socks.library.KLog
import kotlinx.android.synthetic.main.activity_image.*
import org.greenrobot.eventbus.EventBus
import java.io.InputStream
import java.text.SimpleDateFormat

class UsbImageActivity : AppCompatActivity() {

    /**
     * Assigned in initView only after an entry exists at the current index.
     */
    lateinit var adapter: ImageAdapter
    /**
     * Document for the page being shown. It supplies the title text and is the file handed to
     * FileUtil.openFile.
     */
    var curImage: DocumentFile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        initView()
        initData()
    }

    private fun initView() {
        // An index outside the list returns here, before the adapter and the click listeners are
        // set up.
        val curFile = UsbImageManager.source.getOrNull(UsbImageManager.index) ?: return
        curImage = DocumentFile.fromSingleUri(this, curFile.usbFile.uri)
        tvTitle.text = curImage?.name
        adapter = ImageAdapter()
        val viewPager: ImageViewPager = findViewById(R.id.image_pager)
        viewPager.adapter = adapter
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // onPageScrolled fires many times during a drag. Each call closes the neighbouring
                // detail panels, passes the pager the view tagged with this position, and re-arms
                // its motion handling. Any exception is printed and ignored so that scrolling
                // continues.
                try {
                    resumeLargeImage(position)
                    updateCurrentView(position)
                    viewPager.setNewMotionEvent(true)
                    viewPager.setItemView(viewPager.findViewWithTag(position))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onPageSelected(position: Int) {
                // Index, document and title change together, and only for a position that is
                // inside the list.
                val curUri = UsbImageManager.source.getOrNull(position)?.usbFile?.uri
                if (curUri != null) {
                    UsbImageManager.index = position
                    curImage = DocumentFile.fromSingleUri(HSApplication.mContext, curUri)
                    tvTitle.text = curImage?.name
                    viewPager.setStatus(SlideDetailsLayout.Status.CLOSE)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}

        })
        // Starts on the stored index. If that is already the pager's current item, onPageSelected
        // may not fire, but initView has already set the title and document.
        viewPager.setCurrentItem(UsbImageManager.index)
        imgBack.setOnClickListener { finishAfterTransition() }
        llNewVerticalOperation.visibility = View.VISIBLE
        // Move puts a single-file job on SAFOpBoard and asks TransActivity for a destination. The
        // job itself runs in onActivityResult once the request code comes back.
        tvMove.setOnClickListener {
            // Ignores rapid repeat taps, so the activity is not launched twice.
            if (ToolUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val intent = Intent(this, TransActivity::class.java)
            SAFOpBoard.op = Op.Move
            SAFOpBoard.from = From.Usb
            SAFOpBoard.opUsbFiles = arrayListOf(
                UsbImageManager.source.getOrNull(UsbImageManager.index) ?: return@setOnClickListener
            )
            intent.putExtra("type", "choose_path")
            startActivityForResult(intent, UsbFileFragment.CHOOSE_PATH_CODE)
        }
        // Same flow as Move but with Op.Copy. onActivityResult leaves the list unchanged for a
        // copy.
        tvCopy.setOnClickListener {
            if (ToolUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }
            val intent = Intent(this, TransActivity::class.java)
            SAFOpBoard.op = Op.Copy
            SAFOpBoard.from = From.Usb
            SAFOpBoard.opUsbFiles = arrayListOf(
                UsbImageManager.source.getOrNull(UsbImageManager.index) ?: return@setOnClickListener
            )
            intent.putExtra("type", "choose_path")
            startActivityForResult(intent, UsbFileFragment.CHOOSE_PATH_CODE)
        }
        tvDelete.setOnClickListener {
            if (ToolUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }
            // Delete needs no destination. After confirmation the job runs straight away through
            // TransDialogUtil.easyDoTask.
            DialogUtil.confirmMessage(this, R.string.confirm_delete_select, "") { dialog, _ ->
                dialog.dismiss()
                SAFOpBoard.op = Op.Delete
                SAFOpBoard.from = From.Usb
                SAFOpBoard.opUsbFiles = arrayListOf(
                    UsbImageManager.source.getOrNull(UsbImageManager.index) ?: return@confirmMessage
                )
                TransDialogUtil.easyDoTask(this)
                // Only when SAFOpBoard lists at least one succeeded item are listeners notified
                // and the page dropped from this gallery.
                TransDialogUtil.dialogDismiss = {
                    if (SAFOpBoard.sucUsbItemList.isNotEmpty()) {
                        EventBus.getDefault().post("USB_DATA_CHANGE")
                        removeCurImage()
                    }
                }
            }
        }
        tvOtherOpen.setOnClickListener {
            if (ToolUtils.isFastDoubleClick()) {
                return@setOnClickListener
            }
            FileUtil.openFile(this, curImage)
        }
    }

    private fun initData() {
        // The pager's close gesture goes through the overridden finishAfterTransition, so the
        // "position" result is still set.
        findViewById<ImageViewPager>(R.id.image_pager).setIAnimClose {
            finishAfterTransition()
        }

        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(
                names: List<String>, sharedElements: MutableMap<String, View>
            ) {
                // Looks up the page tagged with the current index. If it is not instantiated, the
                // callback returns before clearing, and the incoming name mapping is left
                // unchanged.
                val itemView: ViewGroup =
                    findViewById<ImageViewPager>(R.id.image_pager).findViewWithTag(UsbImageManager.index)
                        ?: return
                val imageIV = itemView.findViewById<View>(R.id.touch_image)
                // From here on, a page without a touch_image view yields an empty map, so no
                // element is animated.
                sharedElements.clear()
                if (imageIV == null) {
                    return
                }
                // The flag is cleared only when a shared image is actually mapped.
                SSIVUtil.valid = false
                sharedElements["shared_image"] = imageIV
            }

            override fun onSharedElementStart(
                sharedElementNames: List<String?>?, sharedElements: List<View?>?,
                sharedElementSnapshots: List<View?>?
            ) {
                super.onSharedElementStart(
                    sharedElementNames, sharedElements, sharedElementSnapshots
                )
                // Enter and exit transitions are rebuilt from the same element list on every
                // start. An empty list gives an empty TransitionSet, so the element is not
                // animated.
                window.sharedElementEnterTransition = buildTransition(sharedElements)
                window.sharedElementExitTransition = buildTransition(sharedElements)
            }

            private fun buildTransition(shareViewList: List<View?>?): TransitionSet {
                val sets = TransitionSet()
                if (null == shareViewList || shareViewList.isEmpty()) {
                    return sets
                }
                // A TransitionSet runs these four transitions together by default: fade,
                // transform, bounds and the scale-image type change.
                sets.addTransition(SSIVUtil.MyFade())
                sets.addTransition(SSIVUtil.MyChangeTransform())
                sets.addTransition(SSIVUtil.MyChangeBounds())
                sets.addTransition(SSIVUtil.ChangeSSIVScaleType())
                return sets
            }
        })
    }

    fun updateCurrentView(position: Int) {
        // findViewWithTag returns null for a page that has not been instantiated or was never
        // tagged. That null is passed on to the pager as the current view.
        val itemView: ViewGroup? =
            findViewById<ImageViewPager>(R.id.image_pager).findViewWithTag(position)
        findViewById<ImageViewPager>(R.id.image_pager).setCurrentShowView(itemView)
    }

    // Closes the detail panels of the neighbouring pages shortly after scrolling
    private fun resumeLargeImage(position: Int) {
        // Runs 20 ms later on a Handler bound to the calling thread's looper. Each range check
        // skips a missing neighbour. For example, with 5 images at position 4, page 3 is checked
        // and page 5 is skipped.
        Handler().postDelayed({
            val viewPager: ImageViewPager = findViewById(R.id.image_pager)
            val prePosition = position - 1
            if (prePosition >= 0 && prePosition < UsbImageManager.source.size) {
                val itemView: View? = viewPager.findViewWithTag(prePosition)
                if (itemView != null) {
                    // Closes a neighbour's panel only if it is not already closed.
                    val slideLayout = itemView.findViewById<SlideDetailsLayout>(R.id.slideDetailLayout)
                    if (slideLayout.getStatus() != SlideDetailsLayout.Status.CLOSE) {
                        slideLayout.smoothClose(false)
                    }
                }
            }

            val nextPosition = position + 1
            if (nextPosition >= 0 && nextPosition < UsbImageManager.source.size) {
                val itemView: View? = viewPager.findViewWithTag(nextPosition)
                if (itemView != null) {
                    val slideLayout = itemView.findViewById<SlideDetailsLayout>(R.id.slideDetailLayout)
                    if (slideLayout.getStatus() != SlideDetailsLayout.Status.CLOSE) {
                        slideLayout.smoothClose(false)
                    }
                }
            }
        }, 20)
    }

    override fun finishAfterTransition() {
        val intent = Intent()
        // Returns the index being shown, which may differ from the one the gallery opened on after
        // swipes or removals.
        intent.putExtra("position", UsbImageManager.index)
        setResult(RESULT_OK, intent)
        super.finishAfterTransition()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed destination for this request code starts the transfer. The isDestroyed
        // check stops the dialog from being shown on a dead activity.
        if (requestCode == UsbFileFragment.CHOOSE_PATH_CODE && resultCode == RESULT_OK) {
            if (isDestroyed) return
            TransDialogUtil.easyDoTask(this)
            // Only a move removes the image from this gallery. A copy leaves the source file where
            // it is.
            if (SAFOpBoard.op == Op.Move) {
                TransDialogUtil.dialogDismiss = {
                    if (SAFOpBoard.sucUsbItemList.isNotEmpty()) {
                        EventBus.getDefault().post("USB_DATA_CHANGE")
                        removeCurImage()
                    }
                }
            }
        }
    }

    private fun removeCurImage() {
        // Removes the current entry from the shared list. If the list is then empty, the activity
        // finishes without setting a result.
        UsbImageManager.source.removeAt(UsbImageManager.index)
        if (UsbImageManager.source.size == 0) {
            finish()
            return
        }
        // Pulls the index back inside the list. For example, with 3 images at index 2, removal
        // leaves 2 images and the index drops to 1. With 3 images at index 0, the index stays 0
        // and now shows the next image.
        while (UsbImageManager.index >= UsbImageManager.source.size) {
            UsbImageManager.index--
        }
        val curUri = UsbImageManager.source.getOrNull(UsbImageManager.index)?.usbFile?.uri
        if (curUri != null) {
            curImage = DocumentFile.fromSingleUri(HSApplication.mContext, curUri)
            tvTitle.text = curImage?.name
        }
        // Combined with POSITION_NONE in getItemPosition, this rebuilds every page, so the tags
        // match the shifted list.
        adapter.notifyDataSetChanged()
    }

    /**
     * Reads UsbImageManager.source on every call, so the page count follows the removals made by
     * removeCurImage.
     */
    inner class ImageAdapter : PagerAdapter() {

        override fun getCount(): Int {
            return UsbImageManager.source.size
        }

        override fun isViewFromObject(view: View, o: Any): Boolean {
            return view == o
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // Inflated without a parent and then added to the pager's container by hand.
            val itemView: View = layoutInflater.inflate(R.layout.item_image, null)
            container.addView(itemView)
            val slideLayout = itemView.findViewById<SlideDetailsLayout>(R.id.slideDetailLayout)
            // The pager listens to each page's detail panel. That is how panel state reaches it,
            // for example through setStatus on page change.
            slideLayout.setOnSlideDetailsListener(findViewById<ImageViewPager>(R.id.image_pager))
            val imageView = itemView.findViewById<SubsamplingScaleImageView>(R.id.touch_image)
            // Rotates the image according to the EXIF orientation tag.
            imageView.orientation = SubsamplingScaleImageView.ORIENTATION_USE_EXIF
            val targetView = SSIVUtil.GifTarget(imageView)
            // When there is no entry, the page is returned untagged and empty.
            val curFile = UsbImageManager.source.getOrNull(position)?.usbFile ?: return itemView
            val imageUri = curFile.uri

            val path = imageUri.path
            // GIFs are detected by the exact suffixes ".gif" and ".GIF", so a mixed case such as
            // ".Gif" falls through to the static decoder. Animated loads skip both Glide caches.
            if (path?.endsWith(".gif") == true) {
                Glide.with(this@UsbImageActivity).asGif()
                    .load(imageUri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(targetView)
            } else if (path?.endsWith(".GIF") == true) {
                Glide.with(this@UsbImageActivity).asGif()
                    .load(imageUri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(targetView)
            } else if (imageUri.path?.endsWith(".bmp", true) == true) {
                // BMP and ICO are matched case-insensitively and loaded with tiling disabled.
                imageView.setImage(ImageSource.uri(imageUri).tilingDisabled())
            } else if (imageUri.path?.endsWith(".ico", true) == true) {
                imageView.setImage(ImageSource.uri(imageUri).tilingDisabled())
            } else {
                imageView.setImage(ImageSource.uri(imageUri))
            }

            itemView.findViewById<TextView>(R.id.info).text =
                getString(R.string.file_name) + curFile.name
            // Each early return here comes before itemView.tag is set, so findViewWithTag cannot
            // find such a page.
            val usbInfo = getPartOf(curFile) ?: return itemView
            val root = usbInfo.rootUri ?: return itemView
            val rootPath = root.uri?.path ?: return itemView
            KLog.i(TAG, "partPath : $rootPath")
            // Takes the offset just past the last occurrence of rootPath in the image path. For
            // example, with rootPath "/r" and path "/r/DCIM/a.jpg", lastIndexOf gives 0,
            // startIndex is 2 and the substring is "/DCIM/a.jpg". That suffix is appended after
            // the display name and a "/".
            val startIndex = rootPath.length + (imageUri.path?.lastIndexOf(rootPath) ?: 0)
            val filePath = StringBuilder().append(usbInfo.disPlayName).append("/").append(
                imageUri.path?.substring(startIndex)
            ).toString()
            KLog.i(TAG, "path : $filePath")
            if (filePath.isEmpty()) {
                itemView.findViewById<TextView>(R.id.path).visibility = View.GONE
            } else {
                itemView.findViewById<TextView>(R.id.path).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.path).text =
                    getString(R.string.img_path) + filePath
            }
            itemView.tag = position
            // A null stream returns here, leaving the date, model, size and length rows at their
            // layout defaults.
            val inputStream: InputStream = contentResolver.openInputStream(imageUri) ?: return itemView
            try {
                // use closes the stream once ExifInterface has read it.
                val exifInterface = inputStream.use { ExifInterface(it) }
                var dateTaken: String? = ""
                try {
                    // A missing or malformed DATETIME throws inside this block. The exception is
                    // swallowed, dateTaken stays "", and the date row is hidden.
                    val dateTakenString = exifInterface.getAttribute(TAG_DATETIME)
                    @SuppressLint("SimpleDateFormat") val simpleDateFormat =
                        SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
                    val timeInMillis: Long = simpleDateFormat.parse(dateTakenString).time
                    dateTaken = BackUpUtil.timeFormat(timeInMillis)
                } catch (e: Exception) {
                }
                if (dateTaken.isNullOrEmpty()) {
                    itemView.findViewById<TextView>(R.id.date).visibility = View.GONE
                } else {
                    itemView.findViewById<TextView>(R.id.date).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.date).text =
                        getString(R.string.img_time) + dateTaken
                }
                // The modification time comes from the file itself rather than from EXIF, so this
                // row is always shown.
                itemView.findViewById<TextView>(R.id.mTime).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.mTime).text =
                    getString(R.string.img_mTime) + curFile.mTime
                val make = exifInterface.getAttribute(TAG_MAKE) ?: ""
                val model = exifInterface.getAttribute(TAG_MODEL) ?: ""
                // The row is hidden only when both values are empty. If only one is set, the text
                // keeps the space that separates them.
                if (make.isEmpty() && model.isEmpty()) {
                    itemView.findViewById<TextView>(R.id.camera).visibility = View.GONE
                } else {
                    itemView.findViewById<TextView>(R.id.camera).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.camera).text =
                        getString(R.string.img_model) + "$make $model"
                }
                val height = exifInterface.getAttribute(TAG_IMAGE_LENGTH)
                val width = exifInterface.getAttribute(TAG_IMAGE_WIDTH)
                // Missing or zero dimensions hide the row. Otherwise it reads as height, then "*",
                // then width, in that order.
                if (height.isNullOrEmpty() || width.isNullOrEmpty() || height == "0" || width == "0") {
                    itemView.findViewById<TextView>(R.id.size).visibility = View.GONE
                } else {
                    itemView.findViewById<TextView>(R.id.size).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.size).text =
                        getString(R.string.dimensions) + "$height*$width"
                }
                itemView.findViewById<TextView>(R.id.length).text =
                    getString(R.string.img_size) + FileUtil.formatFromSizeByByte(curFile.length().toFloat())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getItemPosition(`object`: Any): Int {
            // Makes ViewPager destroy and recreate every page on notifyDataSetChanged, because
            // indices shift after a removal.
            return POSITION_NONE
        }
    }

    companion object {
        const val TAG = "UsbImageActivity"
    }
}
