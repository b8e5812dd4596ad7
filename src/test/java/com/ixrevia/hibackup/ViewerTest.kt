package com.ixrevia.hibackup

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.UsbFileAdapter
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.image.ImageViewPager
import com.ixrevia.hibackup.image.LocalImageActivity
import com.ixrevia.hibackup.image.LocalImageManager
import com.ixrevia.hibackup.image.UsbImageActivity
import com.ixrevia.hibackup.image.UsbImageManager
import com.ixrevia.hibackup.localfile.LocalFileActivity
import com.ixrevia.hibackup.localfile.LocalFileAdapter
import com.ixrevia.hibackup.localfile.LocalFileFragment
import com.ixrevia.hibackup.utils.ToolUtils
import com.ixrevia.hibackup.view.SlideDetailsLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ViewerTest {
    private lateinit var root: File

    @Before
    fun setUp() {
        Device.storage()
        root = File(LocalFileFragment.ROOT).apply { deleteRecursively(); mkdirs() }
        LocalImageManager.clean()
        UsbImageManager.clean()
        SAFHelper.usbList.clear()
        ToolUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0)
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle(50)
            Thread.sleep(20)
        }
    }

    /** Opens the phone's file list and taps the row named [name]; returns the intent the tap starts. */
    private fun tapInLocalList(name: String): Intent {
        val act = Robolectric.buildActivity(LocalFileActivity::class.java).setup().get()
        val rv = act.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { (rv.adapter as LocalFileAdapter).data.any { it.file.name == name } && rv.childCount > 0 }
        val pos = (rv.adapter as LocalFileAdapter).data.indexOfFirst { it.file.name == name }
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.ll_item).performClick()
        var next: Intent? = null
        waitFor { next = shadowOf(act).nextStartedActivity; next != null }
        return next!!
    }

    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        idle(16)
    }

    private fun drag(v: View, x: Float, fromY: Float, toY: Float) {
        touch(v, MotionEvent.ACTION_DOWN, x, fromY)
        for (i in 1..10) touch(v, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10)
        touch(v, MotionEvent.ACTION_UP, x, toY)
    }

    private fun title(a: Activity) = a.findViewById<TextView>(R.id.tvTitle).text.toString()

    private fun page(a: Activity, pos: Int) = a.findViewById<ImageViewPager>(R.id.image_pager).findViewWithTag<View>(pos)

    @Test
    fun tapOnImageOpensViewerOverTheFolderImages() {
        for (n in listOf("a.jpg", "notes.txt", "c.png", "d.png")) File(root, n).writeBytes(ByteArray(64) { it.toByte() })
        val intent = tapInLocalList("c.png")
        assertEquals(LocalImageActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf("a.jpg", "c.png", "d.png"), LocalImageManager.source.map { it.fileName })
        assertEquals(1, LocalImageManager.index)

        val viewer = Robolectric.buildActivity(LocalImageActivity::class.java, intent).setup().get()
        idle(100)
        assertEquals("c.png", title(viewer))
        assertTrue(page(viewer, 1).findViewById<TextView>(R.id.info).text.endsWith("c.png"))
        viewer.findViewById<ImageViewPager>(R.id.image_pager).currentItem = 2
        idle(500)
        assertEquals("d.png", title(viewer))
        assertEquals(2, LocalImageManager.index)
    }

    private fun localViewer(vararg names: String, index: Int): LocalImageActivity {
        for (n in names) File(root, n).writeBytes(ByteArray(64) { it.toByte() })
        LocalImageManager.source.addAll(names.map { n ->
            com.ixrevia.hibackup.data.HSFileItem().apply { fileName = n; filePath = File(root, n).path }
        })
        LocalImageManager.index = index
        val viewer = Robolectric.buildActivity(LocalImageActivity::class.java).setup().get()
        idle(100)
        return viewer
    }

    @Test
    fun deleteRemovesFileAndShowsNextImage() {
        val viewer = localViewer("a.jpg", "b.jpg", "c.jpg", index = 1)
        viewer.findViewById<View>(R.id.tvDelete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton).performClick()
        waitFor { !File(root, "b.jpg").exists() && title(viewer) == "c.jpg" }
        assertEquals(listOf("a.jpg", "c.jpg"), LocalImageManager.source.map { it.fileName })
        assertTrue(File(root, "a.jpg").exists())
    }

    @Test
    fun slideUpShowsDetailsAndDragDownCloses() {
        val viewer = localViewer("a.jpg", "b.jpg", index = 0)
        val pager = viewer.findViewById<ImageViewPager>(R.id.image_pager)
        val details = page(viewer, 0).findViewById<SlideDetailsLayout>(R.id.slideDetailLayout)
        val h = pager.height.toFloat()
        assertTrue(h > 0)
        drag(pager, 100f, h * 0.8f, h * 0.2f)
        idle(400)
        assertEquals(SlideDetailsLayout.Status.OPEN, details.status)
        drag(pager, 100f, h * 0.2f, h * 0.8f)
        idle(400)
        assertEquals(SlideDetailsLayout.Status.CLOSE, details.status)
        assertFalse(viewer.isFinishing)

        drag(pager, 100f, h * 0.2f, h * 0.8f)
        idle(400)
        assertTrue(viewer.isFinishing)
        assertEquals(0, shadowOf(viewer).resultIntent.getIntExtra("position", -1))
    }

    /** Plugs a drive holding [names], granted earlier, opens the USB tab and taps [name]; returns the intent the tap starts. */
    private fun tapInUsbList(name: String, vararg names: String): Pair<File, Intent> {
        val drive = Device.plugUsb()
        for (n in names) File(drive, n).writeBytes(ByteArray(64) { it.toByte() })
        val app = RuntimeEnvironment.getApplication()
        app.contentResolver.takePersistableUriPermission(Device.tree(), 3)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        main.findViewById<View>(R.id.index_usb).performClick()
        idle(500)
        val rv = main.supportFragmentManager.fragments.filterIsInstance<UsbFileFragment>().single().requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { (rv.adapter as? UsbFileAdapter)?.data?.any { it.name == name } == true && rv.childCount > 0 }
        val pos = (rv.adapter as UsbFileAdapter).data.indexOfFirst { it.name == name }
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.llMain).performClick()
        var next: Intent? = null
        waitFor { next = shadowOf(main).nextStartedActivity; next?.component?.className?.contains("Image") == true }
        return drive to next!!
    }

    @Test
    fun tapOnUsbImageOpensViewerAndDeleteGoesThroughSaf() {
        val (drive, intent) = tapInUsbList("y.jpg", "x.jpg", "note.txt", "y.jpg")
        assertEquals(UsbImageActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf("x.jpg", "y.jpg"), UsbImageManager.source.map { it.usbFile.name })
        assertEquals(1, UsbImageManager.index)
        val viewer = Robolectric.buildActivity(UsbImageActivity::class.java, intent).setup().get()
        idle(100)
        assertEquals("y.jpg", title(viewer))
        viewer.findViewById<View>(R.id.tvDelete).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton).performClick()
        waitFor { !File(drive, "y.jpg").exists() && title(viewer) == "x.jpg" }
        assertEquals(1, UsbImageManager.source.size)
    }
}
