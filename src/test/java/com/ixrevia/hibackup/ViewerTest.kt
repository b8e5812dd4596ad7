/*
 * Checks the phone and USB image viewers built with Robolectric. A tap in a folder listing fills
 * the shared LocalImageManager or UsbImageManager with that folder's images and the tapped index,
 * and the viewer builds its pager from that state. localViewer fills LocalImageManager directly
 * instead, so the source and index must be set before the activity is built. The tests follow the
 * title as pages change, and check deletion, the details slide and whether building pages leaves
 * image files open.
 */
package com.ixrevia.hibackup

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.ixrevia.hibackup.image.ImageViewPager
import com.ixrevia.hibackup.image.LocalImageActivity
import com.ixrevia.hibackup.image.LocalImageManager
import com.ixrevia.hibackup.image.UsbImageActivity
import com.ixrevia.hibackup.image.UsbImageManager
import com.ixrevia.hibackup.localfile.LocalFileFragment
import com.ixrevia.hibackup.view.SlideDetailsLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class ViewerTest : AppTest() {
    private val root get() = File(LocalFileFragment.ROOT)

    private fun title(a: Activity) = a.text(R.id.tvTitle)

    /**
     * Pages carry their position as tag; a position with no built page gives null.
     */
    private fun page(a: Activity, pos: Int) = a.findViewById<ImageViewPager>(R.id.image_pager).findViewWithTag<View>(pos)

    /** How many of this process's open file descriptors are on [files]. */
    private fun openOn(vararg files: File) = File("/proc/self/fd").listFiles()!!
        .count { fd -> runCatching { Files.readSymbolicLink(fd.toPath()).toString() }.getOrNull() in files.map { it.absolutePath } }

    @Test
    fun tapOnImageOpensViewerOverTheFolderImages() {
        // notes.txt is left out of the viewer's list, and index 1 is c.png's place among the three
        // images.
        writeFiles(root, "a.jpg", "notes.txt", "c.png", "d.png")
        val intent = tapInLocalList("c.png", LocalImageActivity::class.java)
        assertEquals(listOf("a.jpg", "c.png", "d.png"), LocalImageManager.source.map { it.fileName })
        assertEquals(1, LocalImageManager.index)

        val viewer = Robolectric.buildActivity(LocalImageActivity::class.java, intent).setup().get()
        idle(100)
        assertEquals("c.png", title(viewer))
        assertTrue(page(viewer, 1).findViewById<TextView>(R.id.info).text.endsWith("c.png"))
        // Setting the page directly moves the title and the shared index with it.
        viewer.findViewById<ImageViewPager>(R.id.image_pager).currentItem = 2
        idle(500)
        assertEquals("d.png", title(viewer))
        assertEquals(2, LocalImageManager.index)
    }

    private fun localViewer(vararg names: String, index: Int): LocalImageActivity {
        writeFiles(root, *names)
        // Fills the shared source in the given order and sets index before the activity is built,
        // since it starts with no intent.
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
        viewer.tap(R.id.tvDelete)
        latestDialog().tap(R.id.positiveButton)
        // Deleting b.jpg at index 1 moves to the image that took its place, c.jpg.
        until { !File(root, "b.jpg").exists() && title(viewer) == "c.jpg" }
        assertEquals(listOf("a.jpg", "c.jpg"), LocalImageManager.source.map { it.fileName })
        assertTrue(File(root, "a.jpg").exists())
    }

    @Test
    fun slideUpShowsDetailsAndDragDownCloses() {
        val viewer = localViewer("a.jpg", "b.jpg", index = 0)
        val pager = viewer.findViewById<ImageViewPager>(R.id.image_pager)
        val details = page(viewer, 0).findViewById<SlideDetailsLayout>(R.id.slideDetailLayout)
        val h = pager.height.toFloat()
        // Drags up from 80% to 20% of the laid-out pager height, which opens the details panel.
        swipe(pager, 100f, h * 0.8f, 100f, h * 0.2f)
        idle(400)
        assertEquals(SlideDetailsLayout.Status.OPEN, details.status)
        swipe(pager, 100f, h * 0.2f, 100f, h * 0.8f)
        idle(400)
        assertEquals(SlideDetailsLayout.Status.CLOSE, details.status)
        assertFalse(viewer.isFinishing)

        // A second downward drag, now with the details closed, finishes the viewer and returns the
        // current page, 0, as position.
        swipe(pager, 100f, h * 0.2f, 100f, h * 0.8f)
        idle(400)
        assertTrue(viewer.isFinishing)
        assertEquals(0, shadowOf(viewer).resultIntent.getIntExtra("position", -1))
    }

    @Test
    fun tapOnUsbImageOpensViewerAndDeleteGoesThroughSaf() {
        val (drive, intent) = tapInUsbList("y.jpg", UsbImageActivity::class.java, "x.jpg", "note.txt", "y.jpg")
        assertEquals(listOf("x.jpg", "y.jpg"), UsbImageManager.source.map { it.usbFile.name })
        assertEquals(1, UsbImageManager.index)
        val viewer = Robolectric.buildActivity(UsbImageActivity::class.java, intent).setup().get()
        idle(100)
        assertEquals("y.jpg", title(viewer))
        viewer.tap(R.id.tvDelete)
        latestDialog().tap(R.id.positiveButton)
        // y.jpg was the last image, so after its deletion the viewer falls back to x.jpg.
        until { !File(drive, "y.jpg").exists() && title(viewer) == "x.jpg" }
        assertEquals(1, UsbImageManager.source.size)
    }

    @Test
    fun builtPagesLeaveNoImageFileOpen() {
        localViewer("a.jpg", "b.jpg", "c.jpg", index = 1)
        // Open descriptors are counted through /proc/self/fd, a Linux path; zero means no
        // descriptor on these images is left open after the pages are built.
        assertEquals(0, openOn(File(root, "a.jpg"), File(root, "b.jpg"), File(root, "c.jpg")))

        val (drive, intent) = tapInUsbList("y.jpg", UsbImageActivity::class.java, "x.jpg", "y.jpg")
        Robolectric.buildActivity(UsbImageActivity::class.java, intent).setup()
        idle(100)
        assertEquals(0, openOn(File(drive, "x.jpg"), File(drive, "y.jpg")))
    }
}
