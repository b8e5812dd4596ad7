/*
 * Exercises the phone-storage browser on a fixture storage root that setUp fills with folders,
 * files and a hidden file. It covers listing, breadcrumb and back navigation, edit-mode selection,
 * folder create and rename, delete, copy and move through the path picker, pull to refresh, the SD
 * card entry and recreation. Tests act by tapping row views found by file name. They then call
 * waitFor, which accepts a list only once the RecyclerView is visible, laid out and shows exactly
 * the expected names in order, or shows the empty-folder tips when none are expected. Copy and
 * move return from the picker by feeding its request intent back as an OK result.
 */
package com.ixrevia.hibackup

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.localfile.LocalAndTFActivity
import com.ixrevia.hibackup.localfile.LocalFileActivity
import com.ixrevia.hibackup.localfile.LocalFileFragment
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.utils.StorageHelper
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

/** Browsing the phone storage: LocalFileActivity / LocalFileFragment and the path picker. */
@RunWith(RobolectricTestRunner::class)
class LocalFilesTest : AppTest() {
    /**
     * Set in setUp before every test, so it is always initialised when a test body runs.
     */
    private lateinit var root: File

    @Before
    fun setUp() {
        // The fixture returns the root that the browser lists as phone storage.
        root = MediaStoreFixture.install()
        File(root, "DCIM/Camera").mkdirs()
        File(root, "DCIM/Camera/a.jpg").writeBytes(ByteArray(10))
        File(root, "Music").mkdirs()
        File(root, "notes.txt").writeText("hello")
        // The dot file never appears in the expected lists or counts, so hidden entries are left
        // out of the listing.
        File(root, ".hidden").writeText("x")
    }

    @Test
    fun browsesFoldersWithBreadcrumbAndBack() {
        // A .hiBackTemp leftover is deleted when the folder is listed, and it is not counted.
        File(root, "old.hiBackTemp").writeText("x")
        val act = open()
        // Folders come first, then files; the hidden file is skipped.
        assertEquals(listOf("DCIM", "Music", "notes.txt"), names(act))
        // The footer counts 2 folders and 1 file, leaving out the hidden file and the deleted temp
        // file.
        assertEquals("2 folders, 1 files", footer(act))
        assertFalse(File(root, "old.hiBackTemp").exists())
        assertEquals("Phone storage", act.text(R.id.tvTitle))

        tapRow(act, "DCIM")
        waitFor(act, listOf("Camera"))
        // The title follows the folder that is open.
        assertEquals("DCIM", act.text(R.id.tvTitle))
        tapRow(act, "Camera")
        waitFor(act, listOf("a.jpg"))

        // Back goes up one level rather than leaving the screen.
        back(act)
        waitFor(act, listOf("Camera"))
        tapRow(act, "Camera")
        waitFor(act, listOf("a.jpg"))
        // the breadcrumb's root item jumps straight back
        tap(act.findViewById<LinearLayout>(R.id.llDiskRootPath).getChildAt(0))
        // Tapping the breadcrumb's root entry goes from Camera straight back to the storage root.
        waitFor(act, listOf("DCIM", "Music", "notes.txt"))
        // At the root, back finishes the activity.
        back(act)
        assertTrue(act.isFinishing)
    }

    @Test
    fun selectsInEditModeAndSelectsAll() {
        val act = open()
        // The row's more icon enters edit mode with that row already selected.
        tap(row(act, "Music").findViewById(R.id.ivMoreOperate))
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.select_header).visibility)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ll_operate).visibility)
        assertEquals("Selected(1)", act.text(R.id.selectcount))
        // Rename is offered while a single item is selected.
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.tv_rename).visibility)
        tap(act.findViewById(R.id.selectall))
        // Select all counts the 3 visible rows. The label then switches to deselect.
        assertEquals("Selected(3)", act.text(R.id.selectcount))
        assertEquals("Deselect all", act.text(R.id.selectall))
        // In edit mode a row tap toggles its selection instead of opening it.
        tapRow(act, "notes.txt")
        assertEquals("Selected(2)", act.text(R.id.selectcount))
        // Back leaves edit mode rather than the screen, and the rows get their more icons back.
        back(act)
        assertFalse(act.isFinishing)
        assertEquals(View.GONE, act.findViewById<View>(R.id.select_header).visibility)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.ivMoreOperate).visibility)
    }

    @Test
    fun createsAndRenamesFolders() {
        val act = open()
        tap(act.findViewById(R.id.llFolder))
        // An empty name is refused with a toast, and no folder is made.
        answer("")
        assertEquals("The name cannot be empty", ShadowToast.getTextOfLatestToast())
        tap(act.findViewById(R.id.llFolder))
        answer("Trips")
        assertTrue(File(root, "Trips").isDirectory)
        // The new folder opens at once. Being empty, it shows the empty-folder tips, which is what
        // an empty expected list waits for.
        waitFor(act, listOf())
        assertEquals("Trips", act.text(R.id.tvTitle))
        back(act)
        // the folder was put first and the list comes back from the cache as it was
        waitFor(act, listOf("Trips", "DCIM", "Music", "notes.txt"))

        tap(row(act, "Music").findViewById(R.id.ivMoreOperate))
        tap(act.findViewById(R.id.tv_rename))
        // Renaming onto an existing name fails and leaves both folders as they were.
        answer("DCIM")
        assertEquals("Rename failed", ShadowToast.getTextOfLatestToast())
        tap(row(act, "Music").findViewById(R.id.ivMoreOperate))
        tap(act.findViewById(R.id.tv_rename))
        // A second attempt on the same row, with a free name, succeeds.
        answer("Songs")
        assertEquals("Renamed", ShadowToast.getTextOfLatestToast())
        assertTrue(File(root, "Songs").isDirectory)
        assertFalse(File(root, "Music").exists())
        assertTrue(names(act).contains("Songs"))
    }

    @Test
    fun deletesAFileAndAFolderWithWhatItHoldsAfterConfirm() {
        writeFiles(File(root, "Music/sub").apply { mkdirs() }, "deep.mp3")
        writeFiles(File(root, "Music"), "song.mp3")
        val act = open()
        // Selects notes.txt first, then adds the Music folder with a row tap.
        tap(row(act, "notes.txt").findViewById(R.id.ivMoreOperate))
        tapRow(act, "Music")
        tap(act.findViewById(R.id.tv_del))
        // The delete waits for this confirmation.
        latestDialog().tap(R.id.positiveButton)
        // The test treats TransDialogUtil.dialog going back to null as the end of the operation.
        until("deleted") { TransDialogUtil.dialog == null }
        assertFalse(File(root, "notes.txt").exists() || File(root, "Music").exists())
        // Only DCIM is left at the root.
        waitFor(act, listOf("DCIM"))
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copiesIntoFolderChosenInPicker() {
        val act = open()
        // Opens Music in the picker for a copy of notes.txt; Music is empty, so no rows are
        // expected inside it.
        val (picker, pick) = pickFolder(act, R.id.tv_copy, "Music")
        // The picker is started with type choose_path.
        assertEquals("choose_path", pick.getStringExtra("type"))
        // The button label carries the number of selected items.
        assertEquals("Copy here(1)", picker.text(R.id.btn))
        tap(picker.findViewById(R.id.btn))
        assertTrue(picker.isFinishing)
        // The picker reports RESULT_OK to its caller.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)

        // The picker's result is fed to the browser by hand, paired with the original request
        // intent.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, null)
        until("copied") { File(root, "Music/notes.txt").exists() && TransDialogUtil.dialog == null }
        assertEquals("hello", File(root, "Music/notes.txt").readText())
        // A copy leaves the source where it was.
        assertTrue(File(root, "notes.txt").exists())
        assertEquals("Copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun movesAFileAndAFolderWithSubfoldersAfterTipAndDropsTheRows() {
        writeFiles(File(root, "Music/sub").apply { mkdirs() }, "deep note.txt")
        val act = open()
        // Music is selected as well, so two items move. DCIM is opened as the target, and Camera
        // is the row expected inside it.
        val (picker, pick) = pickFolder(act, R.id.tv_move, "DCIM", "Camera", also = "Music")
        assertEquals("Move here(2)", picker.text(R.id.btn))
        tap(picker.findViewById(R.id.btn))

        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, null)
        // A move asks for confirmation with a tip dialog before it starts.
        latestDialog().tap(R.id.moveConfirm)
        until("moved") { File(root, "DCIM/notes.txt").exists() && !File(root, "notes.txt").exists() && TransDialogUtil.dialog == null }
        // Subfolders move with their contents, and a space in a file name is kept.
        assertTrue(File(root, "DCIM/Music/sub/deep note.txt").exists())
        assertFalse(File(root, "Music").exists())
        // Both moved items disappear from the root list, leaving DCIM.
        waitFor(act, listOf("DCIM"))
    }

    @Test
    fun pullToRefreshShowsNewFiles() {
        val act = open()
        // The file is created after the list was shown, so only a refresh can bring it in.
        File(root, "new.txt").writeText("n")
        // A downward swipe from y 10 to y 800 on the refresh layout.
        swipe(act.findViewById(R.id.swipeRefreshLayout), 100f, 10f, 100f, 800f)
        waitFor(act, listOf("DCIM", "Music", "new.txt", "notes.txt"))
    }

    @Test
    fun sdCardIsBrowsedFromChooserAndPicker() {
        // The card folder sits beside the storage root and is emptied first, so files left from an
        // earlier run do not show.
        val card = File(root.parentFile, "card-" + root.name).apply { deleteRecursively(); mkdirs() }
        File(card, "trip.txt").writeText("t")
        // StorageHelper.TFCARD is a static, so this path holds for the rest of the process.
        StorageHelper.TFCARD = card.absolutePath
        val chooser = Robolectric.buildActivity(LocalAndTFActivity::class.java).setup().get()
        tap(chooser.findViewById(R.id.tf))
        // The SD card list opens in a LocalFileActivity built from the chooser's intent.
        val tf = Robolectric.buildActivity(LocalFileActivity::class.java, shadowOf(chooser).nextStartedActivity).setup().get()
        waitFor(tf, listOf("trip.txt"))
        assertEquals("SD card", tf.text(R.id.tvTitle))
        back(tf)
        // At the card's root, back finishes the screen.
        assertTrue(tf.isFinishing)

        // the path picker asks which storage first, here without a USB drive
        val picker = Robolectric.buildActivity(TransActivity::class.java,
            Intent(chooser, TransActivity::class.java).putExtra("type", "choose_path")).setup().get()
        // With no USB drive present, the usb entry is hidden.
        assertEquals(View.GONE, picker.findViewById<View>(R.id.usb).visibility)
        tap(picker.findViewById(R.id.tf))
        waitFor(picker, listOf("trip.txt"))
        tap(picker.findViewById(R.id.btn))
        // Confirming in the picker stores the chosen folder, here the card root, in
        // SAFOpBoard.localTargetPath.
        assertEquals(card, SAFOpBoard.localTargetPath)
        // Removes the card folder, which lies outside the fixture root.
        card.deleteRecursively()
    }

    @Test
    fun recreatedScreensKeepOneFileList() {
        val controller = Robolectric.buildActivity(LocalFileActivity::class.java).setup()
        waitFor(controller.get(), listOf("DCIM", "Music", "notes.txt"))
        // e.g. on rotation: the fragment manager brings back the list it held
        val act = controller.recreate().get()
        // Only one list fragment exists, the restored one, not a second added beside it.
        assertEquals(1, act.supportFragmentManager.fragments.filterIsInstance<LocalFileFragment>().size)
        waitFor(act, listOf("DCIM", "Music", "notes.txt"))
        tapRow(act, "DCIM")
        waitFor(act, listOf("Camera"))
        back(act)
        // Navigation keeps working on the restored fragment: in and back out again.
        waitFor(act, listOf("DCIM", "Music", "notes.txt"))
        assertFalse(act.isFinishing)

        val picker = Robolectric.buildActivity(TransActivity::class.java,
            Intent(app, TransActivity::class.java).putExtra("type", "choose_path")).setup().recreate().get()
        // The picker also keeps a single list fragment after recreation.
        assertEquals(1, picker.supportFragmentManager.fragments.filterIsInstance<LocalFileFragment>().size)
    }

    // ---- helpers ----

    private fun open(): FragmentActivity {
        // Every test that uses open starts from the root listing of DCIM, Music and notes.txt.
        val act = Robolectric.buildActivity(LocalFileActivity::class.java).setup().get()
        waitFor(act, listOf("DCIM", "Music", "notes.txt"))
        return act
    }

    /** Chooses [op] for notes.txt (and [also]) and opens [folder] (which holds [inside]) in the path picker; returns the picker and its request. */
    private fun pickFolder(act: Activity, op: Int, folder: String, vararg inside: String, also: String? = null): Pair<TransActivity, Intent> {
        // The more icon on notes.txt enters edit mode with notes.txt selected.
        tap(row(act, "notes.txt").findViewById(R.id.ivMoreOperate))
        // [also] is added by a row tap, which only toggles selection while in edit mode.
        also?.let { tapRow(act, it) }
        tap(act.findViewById(op))
        // The operation starts the picker for a result. Its intent is returned so the caller can
        // feed the result back.
        val pick = shadowOf(act).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(TransActivity::class.java, pick).setup().get()
        // the picker hides what is being copied or moved
        waitFor(picker, listOf("DCIM", "Music") - listOfNotNull(also))
        tapRow(picker, folder)
        // [inside] lists the rows expected in the opened folder; none means the empty-folder tips.
        waitFor(picker, inside.toList())
        return picker to pick
    }

    /** Types [name] into the open name dialog and confirms. */
    private fun answer(name: String) {
        // Works on whichever name dialog was shown last.
        val d = latestDialog()
        d.findViewById<EditText>(R.id.edit).setText(name)
        // Confirms, then gives the dialog's work 100 ms of looper time.
        d.tap(R.id.positiveButton, 100)
    }

    private fun tap(v: View) = v.tap(100)
    /**
     * Back is followed by 100 ms of looper time so the list can reload.
     */
    private fun back(a: Activity) { a.onBackPressed(); idle(100) }
    private fun tapRow(a: Activity, name: String) = tap(row(a, name).findViewById(R.id.ll_item))
    private fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.recyclerView)
    private fun names(a: Activity) = list(a).texts(R.id.file_name)
    /**
     * Takes the first content text, which the listing tests use as the folder and file count line.
     */
    private fun footer(a: Activity) = list(a).texts(R.id.content).first()
    private fun row(a: Activity, name: String) = list(a).rowWith(R.id.file_name, name)

    /**
     * Waits until the screen shows [expected]. An empty list means the empty-folder tips must be
     * visible instead.
     */
    private fun waitFor(a: Activity, expected: List<String>) {
        val rv = list(a)
        // The message lambda names the expected and actual rows if the wait fails.
        // isLayoutRequested must be false so the names are read from a list that has been laid out
        // since its last change.
        until({ "rows $expected, have ${names(a)}" }) {
            (expected.isEmpty() && a.findViewById<View>(R.id.load_data_tips_layout).visibility == View.VISIBLE) || (rv.visibility == View.VISIBLE && !rv.isLayoutRequested && names(a) == expected)
        }
    }
}
