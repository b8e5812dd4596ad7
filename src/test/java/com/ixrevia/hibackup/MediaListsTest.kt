/*
 * Robolectric tests that drive the app's local image, video, music and document screens against
 * MediaStoreFixture, filled with real files written under a scratch storage root. setUp installs
 * the fixture and grants read access before each test. media() gives each file a later
 * modification time than the one before, so "newest first" order is known in advance. Each test
 * builds an activity, waits with until() for its RecyclerView to finish laying out, then taps,
 * long-presses, swipes or confirms dialogs, and checks titles, started intents, toasts and the
 * files left on disk.
 */
package com.ixrevia.hibackup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.backup.BackUpUtil
import com.ixrevia.hibackup.data.Constant
import com.ixrevia.hibackup.localfile.LocalMusicAndDocListActivity
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.localfile.localImage.LocalImageAlbumActivity
import com.ixrevia.hibackup.localfile.localImage.LocalImageListActivity
import com.ixrevia.hibackup.localfile.localVideo.LocalVideoListActivity
import com.ixrevia.hibackup.player.AudioPlayerActivity
import com.ixrevia.hibackup.player.VideoPlayerActivity
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.TransDialogUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The local media lists over MediaStore: albums and images, videos, music and documents. */
@RunWith(RobolectricTestRunner::class)
class MediaListsTest : AppTest() {
    /**
     * Storage directory returned by the fixture; every test path is resolved and checked against
     * it.
     */
    private lateinit var root: File
    /**
     * Timestamp in milliseconds for the next media() file; each call takes the current value and
     * then adds 60,000, so the first file gets 1_600_000_000_000 and the second 1_600_000_060_000.
     */
    private var time = 1_600_000_000_000L

    @Before
    fun setUp() {
        // Must run before any media() call, because add() uses the provider this creates.
        root = MediaStoreFixture.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** A file of [size] bytes, each one newer than the last, indexed by MediaStore. */
    private fun media(path: String, size: Int = 100): File {
        val f = File(root, path)
        // Creates missing folders such as DCIM/Camera on the fresh storage.
        f.parentFile!!.mkdirs()
        f.writeBytes(ByteArray(size))
        // also() hands the old value to setLastModified before time moves on a minute.
        f.setLastModified(time.also { time += 60_000 })
        // Indexed only after the timestamp is set, because the fixture copies lastModified into
        // date_modified and datetaken.
        MediaStoreFixture.add(f)
        return f
    }

    @Test
    fun albumsListImagesAndSelectAndDelete() {
        // Camera gets a.jpg and b.png (the tiff is not counted) and Shots gets c.jpg; the mp3 is
        // audio and forms no album.
        media("DCIM/Camera/a.jpg"); media("DCIM/Camera/b.png"); media("DCIM/Camera/scan.tiff")
        media("Pictures/Shots/c.jpg"); media("Music/s.mp3")
        val albums = Robolectric.buildActivity(LocalImageAlbumActivity::class.java).setup().get()
        val rv = albums.findViewById<RecyclerView>(R.id.rv_album)
        until("albums") { rv.isVisible() && rv.texts(R.id.albumName).size == 2 }
        // the camera album comes first; the tiff is left out
        assertEquals(listOf("Camera", "Shots"), rv.texts(R.id.albumName))
        assertEquals(listOf("2", "1"), rv.texts(R.id.albumSize))
        // The bottom bar stays hidden until something is selected.
        assertEquals(View.GONE, albums.findViewById<View>(R.id.ll_bottom).visibility)

        val list = openFirstAlbum(albums)
        val grid = list.findViewById<RecyclerView>(R.id.rv_imge_list)
        until("images") { grid.isVisible() && grid.childCount == 2 }
        assertEquals("Camera", list.text(R.id.top_bar_title))

        // A long press enters selection mode with child 0 selected.
        grid.getChildAt(0).performLongClick(); idle(100)
        assertEquals("Selected(1)", list.text(R.id.top_bar_title))
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.ll_operate).visibility)
        // Select all raises the count to both images.
        tap(list.findViewById(R.id.top_bar_right))
        assertEquals("Selected(2)", list.text(R.id.top_bar_title))
        assertEquals("Deselect all", list.text(R.id.top_bar_right))
        // Tapping child 1 deselects it, so only child 0 is still selected.
        tap(grid.getChildAt(1))
        assertEquals("Selected(1)", list.text(R.id.top_bar_title))

        // newest first: the selected one is a.jpg
        tap(list.findViewById(R.id.tv_delete))
        latestDialog().tap(R.id.positiveButton)
        // b.png was written after a.jpg, so it is newer and sits at child 0, which makes it the
        // selected file that must disappear; the layout check makes sure childCount reflects the
        // reloaded list.
        until("deleted and reloaded") { !File(root, "DCIM/Camera/b.png").exists() && grid.childCount == 1 && !grid.isLayoutRequested }
        assertTrue(File(root, "DCIM/Camera/a.jpg").exists())
        assertEquals("Camera", list.text(R.id.top_bar_title))
        // Checks the result code the list screen sets once the delete has finished.
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
    }

    @Test
    fun draggingSidewaysSelectsTheImagesCrossed() {
        // All four images share one folder, so the first album opened is Camera.
        for (n in 1..4) media("DCIM/Camera/$n.jpg")
        val list = openFirstAlbum()
        val grid = list.findViewById<RecyclerView>(R.id.rv_imge_list)
        until("images") { grid.isVisible() && grid.childCount == 4 && !grid.isLayoutRequested }
        // This tap selects nothing itself: the later count of two comes from the drag alone.
        tap(list.findViewById(R.id.top_bar_right))
        val (c1, c2) = grid.getChildAt(1) to grid.getChildAt(2)
        // The drag runs along the middle of the row, from just inside child 1 to just inside child
        // 2, crossing exactly those two cells.
        val y = c1.top + c1.height / 2f
        swipe(grid, c1.left + 5f, y, c2.left + 10f, y)
        idle(100)
        assertEquals("Selected(2)", list.text(R.id.top_bar_title))
        // With two items selected, copy is enabled but the more menu is not.
        assertTrue(list.findViewById<View>(R.id.tv_copy).isEnabled)
        assertFalse(list.findViewById<View>(R.id.tv_more).isEnabled)
    }

    @Test
    fun videosPlayAndUploadToUsb() {
        // v.mp4 (300 bytes) is older than m.mkv (200 bytes); the jpg is not a video, so the grid
        // shows m.mkv then v.mp4.
        media("DCIM/Camera/v.mp4", 300); media("Movies/m.mkv", 200); media("DCIM/Camera/a.jpg")
        val act = Robolectric.buildActivity(LocalVideoListActivity::class.java).setup().get()
        val grid = act.findViewById<RecyclerView>(R.id.rv_video_list)
        until("videos") { grid.isVisible() && grid.childCount == 2 && !grid.isLayoutRequested }
        tap(grid.getChildAt(1))
        val play = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals(VideoPlayerActivity::class.java.name, play.component!!.className)
        // Child 1 is v.mp4, so the player gets index 1 into the shared list checked below.
        assertEquals(1, play.getIntExtra("index", -1))
        assertEquals(listOf("m.mkv", "v.mp4"), HSApplication.fileItems.map { it.fileName })

        // upload mode: picks videos straight away and adds them to the chosen USB folder (a granted drive's root)
        val usb = listedDrive()
        // Sets the upload target to the root Uri of the first listed drive.
        SAFOpBoard.usbTargetPath = SAFHelper.usbList[0].rootUri
        val up = Robolectric.buildActivity(LocalVideoListActivity::class.java,
            Intent(act, LocalVideoListActivity::class.java).putExtra("isUpload", true)).setup().get()
        val upGrid = up.findViewById<RecyclerView>(R.id.rv_video_list)
        until("upload list") { upGrid.isVisible() && upGrid.childCount == 2 && !upGrid.isLayoutRequested }
        assertEquals(View.VISIBLE, up.findViewById<View>(R.id.rl_upload).visibility)
        assertEquals("USB 1A2B-3C4D", up.text(R.id.tv_choose_path))
        // Add stays disabled until a video is picked.
        assertFalse(up.findViewById<View>(R.id.btn_upload).isEnabled)
        tap(upGrid.getChildAt(0))
        assertEquals("Add(1)", up.text(R.id.btn_upload))
        tap(up.findViewById(R.id.btn_upload))
        // Child 0 was m.mkv, so a 200-byte copy on the drive shows the right file went; the screen
        // then finishes.
        until("uploaded") { File(usb, "m.mkv").length() == 200L && up.isFinishing }
    }

    @Test
    fun videosFromSeveralFoldersAllMoveIntoOneOfThem() {
        // Written in order v1, v2, v3, so v3 is the newest.
        media("DCIM/Camera/v1.mp4"); media("Movies/v2.mp4"); media("DCIM/Camera/v3.mp4")
        val act = Robolectric.buildActivity(LocalVideoListActivity::class.java).setup().get()
        val grid = act.findViewById<RecyclerView>(R.id.rv_video_list)
        until("videos") { grid.isVisible() && grid.childCount == 3 && !grid.isLayoutRequested }
        grid.getChildAt(0).performLongClick()
        tap(act.findViewById(R.id.top_bar_right))   // all, newest first: v3, v2 (already in Movies), v1
        tap(act.findViewById(R.id.tv_move))
        val pick = shadowOf(act).nextStartedActivityForResult.intent
        // Runs the folder picker from the exact intent the list started.
        val picker = Robolectric.buildActivity(TransActivity::class.java, pick).setup().get()
        tapLocalRow(picker.findViewById(R.id.recyclerView), "Movies")
        until("Movies opened") { picker.text(R.id.tvTitle) == "Movies" }
        tap(picker.findViewById(R.id.btn))
        // Feeds the picker's OK back to the list with no data, which brings up the move
        // confirmation.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, null)
        latestDialog().tap(R.id.moveConfirm)
        // The move is over once the transfer dialog reference is cleared.
        until("moved") { TransDialogUtil.dialog == null }
        assertEquals(setOf("v1.mp4", "v2.mp4", "v3.mp4"), File(root, "Movies").list()!!.toSet())
        // Both Camera videos left their folder, and v2 stayed where it was.
        assertEquals(0, File(root, "DCIM/Camera").list()!!.size)
    }

    @Test
    fun musicUploadListKeepsAddDisabledUntilASongIsPicked() {
        media("Music/one.mp3")
        drive()
        val main = Usb.open()
        Usb.menuButton(main).performClick()
        Usb.tile(main, R.string.music).performClick()
        // Starts the list from the intent the main screen's music tile launched, so it opens in
        // that screen's mode.
        val up = Robolectric.buildActivity(LocalMusicAndDocListActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val rv = up.findViewById<RecyclerView>(R.id.rv_file_list)
        until("list") { rv.isVisible() && !rv.isLayoutRequested && rv.childCount > 0 }
        assertFalse(up.findViewById<View>(R.id.btn_upload).isEnabled)
        tap(rv.getChildAt(0).findViewById(R.id.main_item))
        assertTrue(up.findViewById<View>(R.id.btn_upload).isEnabled)
        assertEquals("Add(1)", up.text(R.id.btn_upload))
    }

    @Test
    fun musicListPlaysAndShowsLastBackup() {
        // one.mp3 is older than two.m4a, and the pdf is not audio, so the list shows two.m4a then
        // one.mp3.
        media("Music/one.mp3"); media("Download/two.m4a"); media("Download/d.pdf")
        listedDrive(granted = false)
        // Writes an audio backup record whose time is the next unused timestamp,
        // 1_600_000_180_000, for the footer line checked below.
        val record = BackUpUtil.getBackUpFile(app, Constant.FileType.audio, 0, false)
        record.writeText(Gson().toJson(BackUpUtil.BackUpMsg().apply { lastBackUpTime = time }))

        val act = openList(3)
        assertEquals("Music", act.text(R.id.top_bar_title))
        assertEquals(listOf("two.m4a", "one.mp3"), names(act))
        assertEquals("2 songs", footer(act))
        assertEquals("Last backup: " + com.ixrevia.hibackup.utils.ToolUtils.formatTime(time, "yyyy-MM-dd HH:mm"), act.text(R.id.tv_backup_time))
        // Child 1 is one.mp3, so the player starts at index 1.
        tap(act.findViewById<RecyclerView>(R.id.rv_file_list).getChildAt(1).findViewById(R.id.main_item))
        val play = shadowOf(act).nextStartedActivity
        assertEquals(AudioPlayerActivity::class.java.name, play.component!!.className)
        assertEquals(1, play.getIntExtra("index", -1))
    }

    @Test
    fun documentsSplitByTypeTabs() {
        // e.txt is empty and p.jpg is an image; neither is listed, so three documents remain,
        // newest first.
        media("Documents/a.pdf"); media("Documents/b.docx"); media("Download/c.txt"); media("Download/e.txt", 0)
        media("Download/p.jpg")
        val act = openList(4)
        assertEquals("Documents", act.text(R.id.top_bar_title))
        assertEquals(listOf("c.txt", "b.docx", "a.pdf"), names(act))
        assertEquals("3 documents", footer(act))
        val tabs = act.findViewById<RecyclerView>(R.id.file_type)
        until("tabs") { !tabs.isLayoutRequested && tabs.childCount > 0 }
        assertEquals(listOf("All", "DOC", "PDF", "TXT"), tabs.texts(R.id.type_name))
        // Tab 2 is PDF in the order All, DOC, PDF, TXT.
        tap(tabs.getChildAt(2))
        until("pdf tab") { names(act) == listOf("a.pdf") }
    }

    @Test
    fun backupButtonsAskForUsbThenForAccessThenStart() {
        media("Music/one.mp3")
        val act = openList(3)
        tap(act.findViewById(R.id.btn_all_backup))
        // With no drive listed, the backup button only shows a toast.
        assertEquals("Please insert a USB drive", ShadowToast.getTextOfLatestToast())

        listedDrive(granted = false)
        freshClicks()  // the button ignores a tap within a second of the last accepted one
        tap(act.findViewById(R.id.btn_all_backup))
        assertEquals(888, grantInPicker(act))
        idle(100)
        // Granting access in the picker stores the drive's root Uri.
        assertTrue(SAFHelper.usbList[0].rootUri != null)
        val dialog = latestDialog()
        assertTrue(dialog.isShowing && dialog.findViewById<View>(R.id.backingup) != null)
        // Waits until the dialog swaps to its success view.
        until("backup finished") { dialog.findViewById<View>(R.id.back_up_suc).visibility == View.VISIBLE }
    }

    // ---- helpers ----

    private fun openFirstAlbum(albums: Activity = Robolectric.buildActivity(LocalImageAlbumActivity::class.java).setup().get()): Activity {
        val rv = albums.findViewById<RecyclerView>(R.id.rv_album)
        until("albums") { rv.isVisible() && !rv.isLayoutRequested && rv.childCount > 0 }
        tap(rv.getChildAt(0))
        val open = shadowOf(albums).nextStartedActivity
        assertEquals(LocalImageListActivity::class.java.name, open.component!!.className)
        // Builds the image list from the started intent so it receives whatever extras the album
        // screen set.
        return Robolectric.buildActivity(LocalImageListActivity::class.java, open).setup().get()
    }

    /**
     * Index selects the list kind: 3 opens Music and 4 opens Documents, as the title checks show.
     */
    private fun openList(index: Int): Activity {
        val act = Robolectric.buildActivity(LocalMusicAndDocListActivity::class.java,
            Intent(app, LocalMusicAndDocListActivity::class.java).putExtra("index", index)).setup().get()
        val rv = act.findViewById<RecyclerView>(R.id.rv_file_list)
        until("list") { rv.isVisible() && !rv.isLayoutRequested && rv.childCount > 0 }
        return act
    }

    private fun RecyclerView.isVisible() = visibility == View.VISIBLE
    private fun tap(v: View) = v.tap(100)
    private fun names(a: Activity) = a.findViewById<RecyclerView>(R.id.rv_file_list).texts(R.id.file_name)
    /**
     * single() fails unless exactly one footer row carries R.id.content.
     */
    private fun footer(a: Activity) = a.findViewById<RecyclerView>(R.id.rv_file_list).texts(R.id.content).single()
}
