package com.ixrevia.hibackup

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.image.LocalImageActivity
import com.ixrevia.hibackup.localfile.LocalAndTFActivity
import com.ixrevia.hibackup.localfile.LocalFileActivity
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.player.AudioPlayerActivity
import com.ixrevia.hibackup.player.VideoPlayerActivity
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.utils.StorageHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Browsing the phone storage: LocalFileActivity / LocalFileFragment and the path picker. */
@RunWith(RobolectricTestRunner::class)
class LocalFilesTest {
    private lateinit var root: File

    @Before
    fun setUp() {
        root = MediaStoreFixture.install()
        SAFHelper.usbList.clear()
        StorageHelper.TFCARD = ""
        TransDialogUtil.dialogDismiss = null
        File(root, "DCIM/Camera").mkdirs()
        File(root, "DCIM/Camera/a.jpg").writeBytes(ByteArray(10))
        File(root, "Music").mkdirs()
        File(root, "notes.txt").writeText("hello")
        File(root, ".hidden").writeText("x")
    }

    @Test
    fun browsesFoldersWithBreadcrumbAndBack() {
        File(root, "old.hiBackTemp").writeText("x")
        val act = open()
        assertEquals(listOf("DCIM", "Music", "notes.txt"), names(act))
        assertEquals("2 folders, 1 files", footer(act))
        assertFalse(File(root, "old.hiBackTemp").exists())
        assertEquals("Phone storage", text(act, R.id.tvTitle))

        tapRow(act, "DCIM")
        waitFor(act, listOf("Camera"))
        assertEquals("DCIM", text(act, R.id.tvTitle))
        tapRow(act, "Camera")
        waitFor(act, listOf("a.jpg"))

        back(act)
        waitFor(act, listOf("Camera"))
        tapRow(act, "Camera")
        waitFor(act, listOf("a.jpg"))
        // the breadcrumb's root item jumps straight back
        tap(act.findViewById<LinearLayout>(R.id.llDiskRootPath).getChildAt(0))
        waitFor(act, listOf("DCIM", "Music", "notes.txt"))
        back(act)
        assertTrue(act.isFinishing)
    }

    @Test
    fun selectsInEditModeAndSelectsAll() {
        val act = open()
        tap(row(act, "Music").findViewById(R.id.ivMoreOperate))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.select_header).visibility)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ll_operate).visibility)
        assertEquals("Selected(1)", text(act, R.id.selectcount))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.tv_rename).visibility)
        tap(act.findViewById(R.id.selectall))
        assertEquals("Selected(3)", text(act, R.id.selectcount))
        assertEquals("Deselect all", text(act, R.id.selectall))
        tapRow(act, "notes.txt")
        assertEquals("Selected(2)", text(act, R.id.selectcount))
        back(act)
        assertFalse(act.isFinishing)
        assertEquals(View.GONE, act.findViewById<View>(R.id.select_header).visibility)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ivMoreOperate).visibility)
    }

    @Test
    fun createsAndRenamesFolders() {
        val act = open()
        tap(act.findViewById(R.id.llFolder))
        answer("")
        assertEquals("The name cannot be empty", ShadowToast.getTextOfLatestToast())
        tap(act.findViewById(R.id.llFolder))
        answer("Trips")
        assertTrue(File(root, "Trips").isDirectory)
        waitFor(act, listOf())
        assertEquals("Trips", text(act, R.id.tvTitle))
        back(act)
        // the folder was put first and the list comes back from the cache as it was
        waitFor(act, listOf("Trips", "DCIM", "Music", "notes.txt"))

        tap(row(act, "Music").findViewById(R.id.ivMoreOperate))
        tap(act.findViewById(R.id.tv_rename))
        answer("DCIM")
        assertEquals("Rename failed", ShadowToast.getTextOfLatestToast())
        tap(row(act, "Music").findViewById(R.id.ivMoreOperate))
        tap(act.findViewById(R.id.tv_rename))
        answer("Songs")
        assertEquals("Renamed", ShadowToast.getTextOfLatestToast())
        assertTrue(File(root, "Songs").isDirectory)
        assertFalse(File(root, "Music").exists())
        assertTrue(names(act).contains("Songs"))
    }

    @Test
    fun deletesAfterConfirm() {
        val act = open()
        tap(row(act, "notes.txt").findViewById(R.id.ivMoreOperate))
        tap(act.findViewById(R.id.tv_del))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton).performClick()
        until("file deleted") { !File(root, "notes.txt").exists() && TransDialogUtil.dialog == null }
        waitFor(act, listOf("DCIM", "Music"))
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copiesIntoFolderChosenInPicker() {
        val act = open()
        tap(row(act, "notes.txt").findViewById(R.id.ivMoreOperate))
        tap(act.findViewById(R.id.tv_copy))
        val pick = shadowOf(act).nextStartedActivityForResult.intent
        assertEquals("choose_path", pick.getStringExtra("type"))
        val picker = Robolectric.buildActivity(TransActivity::class.java, pick).setup().get()
        // the picker hides the file being copied
        waitFor(picker, listOf("DCIM", "Music"))
        tapRow(picker, "Music")
        waitFor(picker, listOf())
        assertEquals("Copy here(1)", text(picker, R.id.btn))
        tap(picker.findViewById(R.id.btn))
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)

        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, null)
        until("copied") { File(root, "Music/notes.txt").exists() && TransDialogUtil.dialog == null }
        assertEquals("hello", File(root, "Music/notes.txt").readText())
        assertTrue(File(root, "notes.txt").exists())
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun movesAfterTipAndDropsTheRow() {
        val act = open()
        tap(row(act, "notes.txt").findViewById(R.id.ivMoreOperate))
        tap(act.findViewById(R.id.tv_move))
        val pick = shadowOf(act).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(TransActivity::class.java, pick).setup().get()
        waitFor(picker, listOf("DCIM", "Music"))
        tapRow(picker, "DCIM")
        waitFor(picker, listOf("Camera"))
        assertEquals("Move here(1)", text(picker, R.id.btn))
        tap(picker.findViewById(R.id.btn))

        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, null)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.moveConfirm).performClick()
        until("moved") { File(root, "DCIM/notes.txt").exists() && !File(root, "notes.txt").exists() && TransDialogUtil.dialog == null }
        waitFor(act, listOf("DCIM", "Music"))
    }

    @Test
    fun pullToRefreshShowsNewFiles() {
        val act = open()
        File(root, "new.txt").writeText("n")
        val layout = act.findViewById<ViewGroup>(R.id.swipeRefreshLayout)
        val t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f,
                MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y, 0))
        }
        waitFor(act, listOf("DCIM", "Music", "new.txt", "notes.txt"))
    }

    @Test
    fun tappingMediaFilesOpensTheViewers() {
        File(root, "DCIM/Camera/b.mp4").writeText("v")
        File(root, "DCIM/Camera/c.mp3").writeText("m")
        val act = open()
        tapRow(act, "DCIM")
        waitFor(act, listOf("Camera"))
        tapRow(act, "Camera")
        waitFor(act, listOf("a.jpg", "b.mp4", "c.mp3"))
        for ((name, viewer) in listOf("a.jpg" to LocalImageActivity::class, "b.mp4" to VideoPlayerActivity::class, "c.mp3" to AudioPlayerActivity::class)) {
            tapRow(act, name)
            until("$name opened") { shadowOf(act).peekNextStartedActivity() != null }
            assertEquals(viewer.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun sdCardIsBrowsedFromChooserAndPicker() {
        val card = File(root.parentFile, "card-" + root.name).apply { deleteRecursively(); mkdirs() }
        File(card, "trip.txt").writeText("t")
        StorageHelper.TFCARD = card.absolutePath
        val chooser = Robolectric.buildActivity(LocalAndTFActivity::class.java).setup().get()
        tap(chooser.findViewById(R.id.tf))
        val tf = Robolectric.buildActivity(LocalFileActivity::class.java, shadowOf(chooser).nextStartedActivity).setup().get()
        waitFor(tf, listOf("trip.txt"))
        assertEquals("SD card", text(tf, R.id.tvTitle))
        back(tf)
        assertTrue(tf.isFinishing)

        // the path picker asks which storage first, here without a USB drive
        val picker = Robolectric.buildActivity(TransActivity::class.java,
            Intent(chooser, TransActivity::class.java).putExtra("type", "choose_path")).setup().get()
        assertEquals(View.GONE, picker.findViewById<View>(R.id.usb).visibility)
        tap(picker.findViewById(R.id.tf))
        waitFor(picker, listOf("trip.txt"))
        tap(picker.findViewById(R.id.btn))
        assertEquals(card, SAFOpBoard.localTargetPath)
        card.deleteRecursively()
    }

    // ---- helpers ----

    private fun open(): FragmentActivity {
        val act = Robolectric.buildActivity(LocalFileActivity::class.java).setup().get()
        waitFor(act, listOf("DCIM", "Music", "notes.txt"))
        return act
    }

    private fun answer(name: String) {
        val d: Dialog = ShadowDialog.getLatestDialog()
        d.findViewById<EditText>(R.id.edit).setText(name)
        d.findViewById<View>(R.id.positiveButton).performClick()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    private fun tap(v: View) { v.performClick(); idle() }
    private fun back(a: Activity) { a.onBackPressed(); idle() }
    private fun tapRow(a: Activity, name: String) = tap(row(a, name).findViewById(R.id.ll_item))
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun rows(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun names(a: Activity) = rows(a).mapNotNull { it.findViewById<TextView>(R.id.file_name)?.text?.toString() }
    private fun footer(a: Activity) = rows(a).firstNotNullOf { it.findViewById<TextView>(R.id.content) }.text.toString()
    private fun row(a: Activity, name: String) = rows(a).first { it.findViewById<TextView>(R.id.file_name)?.text == name }

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("timed out: $what")
            Thread.sleep(10)
            idle()
        }
    }

    private fun waitFor(a: Activity, expected: List<String>) {
        val rv = a.findViewById<RecyclerView>(R.id.recyclerView)
        until("rows $expected, have ${names(a)}") {
            (expected.isEmpty() && a.findViewById<View>(R.id.load_data_tips_layout).visibility == View.VISIBLE) || (rv.visibility == View.VISIBLE && !rv.isLayoutRequested && names(a) == expected)
        }
    }
}
