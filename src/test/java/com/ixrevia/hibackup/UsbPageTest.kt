/*
 * Drives the app's USB page under Robolectric as a user would and checks what it lists and opens.
 * The Usb object holds the shared steps. open starts MainActivity and grants the first drive, the
 * lookups reach the newest UsbFileFragment and its views, and the waits go through until with a
 * message of what was shown. The chooser helpers take the request the page started, answer it
 * through a TransActivity or by setting SAFOpBoard fields, and pass the result back to the page.
 * The tests write the drive's files before Usb.open, so its first listing already holds them.
 */
package com.ixrevia.hibackup

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.localfile.LocalFileActivity
import com.ixrevia.hibackup.localfile.LocalMusicAndDocListActivity
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.localfile.localVideo.LocalVideoListActivity
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.To
import com.ixrevia.hibackup.saf.UsbFileAdapter
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.view.UploadSpringPop.PopSubView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Reaching and driving the USB page as a user does: the USB tab, its grant, rows, dialogs, the chooser. */
internal object Usb {
    /** Starts the app, taps the USB tab, confirms the access prompt and grants the first drive. */
    fun open(): MainActivity {
        // Gives phone storage a size before the activity is built: 1 shl 20 blocks, 1 shl 19 of
        // them free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, 1 shl 19, 1 shl 19)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tap(R.id.index_usb, 400)
        // Only usbList[0] is granted here; any further drive asks for access on its own.
        dialogWith(R.id.positiveButton).tap(R.id.positiveButton)
        grantInPicker(main, SAFHelper.usbList[0].name)
        return main
    }

    /**
     * The newest UsbFileFragment wins, so inside TransActivity this finds the chooser's page; with
     * none attached, last throws NoSuchElementException.
     */
    fun page(act: FragmentActivity) = act.supportFragmentManager.fragments.last { it is UsbFileFragment } as UsbFileFragment

    fun list(act: FragmentActivity): RecyclerView = view(act, R.id.recyclerView)
    fun <T : View> view(act: FragmentActivity, id: Int): T = page(act).requireView().findViewById(id)

    /** Names on the rows the list shows, top to bottom. */
    fun rows(act: FragmentActivity): List<String> {
        // Lets queued work run first, so the names come from the list as last bound.
        idle(50)
        return list(act).texts(R.id.file_name)
    }

    fun row(act: FragmentActivity, name: String): View = list(act).rowWith(R.id.file_name, name)

    /**
     * The click goes to the row's llMain child, not to the row's root view.
     */
    fun tapRow(act: FragmentActivity, name: String) = row(act, name).findViewById<View>(R.id.llMain).performClick()

    /**
     * Matches the whole list in order: for "Alpha", "zeta", "b.txt", an extra row, a missing one
     * or another order keeps it waiting.
     */
    fun waitRows(act: FragmentActivity, vararg names: String) =
        until({ "rows ${names.toList()}, shown ${rows(act)}" }) { rows(act) == names.toList() }

    fun text(act: FragmentActivity, id: Int) = view<TextView>(act, id).text.toString()

    /** The newest showing dialog that holds view [id]. */
    fun dialogWith(id: Int): Dialog {
        var d: Dialog? = null
        // On failure the message names the id's resource entry and the latest toast, in case the
        // page answered with a toast instead.
        until({ "a dialog with ${RuntimeEnvironment.getApplication().resources.getResourceEntryName(id)}; toast ${toast()}" }) {
            // Only dialogs still showing count; of those holding the view, the newest wins.
            d = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
            d != null
        }
        return d!!
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The tile titled [title] of the upload menu's open pop-up. */
    fun tile(act: Activity, title: Int): View {
        fun find(v: View): View? = when {
            // A match is a shown PopSubView with a direct TextView child whose text equals the
            // title string; other groups are searched depth first, in child order.
            v is PopSubView && v.isShown && (0 until v.childCount).any { (v.getChildAt(it) as? TextView)?.text == act.getString(title) } -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        idle(50)
        return find(act.window.decorView)!!
    }

    /** The upload menu's floating button. */
    fun menuButton(act: Activity): View {
        val content = act.findViewById<ViewGroup>(android.R.id.content)
        // The button is told apart by shape: the first direct child of the content view that is a
        // FrameLayout holding exactly one LottieAnimationView.
        return (0 until content.childCount).map { content.getChildAt(it) }
            .first { it is FrameLayout && it.childCount == 1 && it.getChildAt(0) is LottieAnimationView }
    }

    /** Pulls the list down past the refresh threshold and lets go. */
    fun pull(act: FragmentActivity) = swipe(view(act, R.id.swipeRefreshLayout), 100f, 10f, 100f, 800f)

    /** Picks the USB folder [path] in the chooser the page opened (TransActivity) and returns its answer to [act]. */
    fun chooseUsbTarget(act: Activity, vararg path: String): String {
        // Removes the request from the shadow's queue, so a second call reads the next one.
        val req = shadowOf(act).nextStartedActivityForResult
        val trans = chooser(req.intent)
        // Opens one folder per step: for ("A", "B") it waits for A in the chooser, taps it, then
        // does the same for B.
        for (p in path) {
            until({ "$p in the chooser, shown ${rows(trans)}" }) { p in rows(trans) }
            tapRow(trans, p)
        }
        // An empty path skips the wait and chooses the drive's root.
        until({ "chooser opened ${path.toList()}" }) { path.isEmpty() || text(trans, R.id.tvTitle) == path.last() }
        val label = text(trans, R.id.btn)
        view<View>(trans, R.id.btn).performClick()
        check(trans.isFinishing)
        // Activities built apart do not exchange results, so the chooser's code and intent go back
        // to act by hand, under the original request intent.
        shadowOf(act).receiveResult(req.intent, shadowOf(trans).resultCode, shadowOf(trans).resultIntent)
        idle()
        return label
    }

    /** Opens the chooser (TransActivity) for [intent] and picks the USB drive in it. */
    fun chooser(intent: Intent): TransActivity {
        assertEquals(UsbFileFragment.TYPE_CHOOSE_PATH, intent.getStringExtra("type"))
        val trans = Robolectric.buildActivity(TransActivity::class.java, intent).setup().get()
        idle()
        trans.findViewById<View>(R.id.usb).performClick()
        idle()
        return trans
    }

    /** Answers the chooser the page opened with the phone folder [dir], as the chooser's local page does. */
    fun chooseLocalTarget(act: Activity, dir: File) {
        val req = shadowOf(act).nextStartedActivityForResult
        assertEquals(UsbFileFragment.TYPE_CHOOSE_PATH, req.intent.getStringExtra("type"))
        // Sets the shared SAFOpBoard target that the page then reads, and returns RESULT_OK with
        // no data intent.
        SAFOpBoard.to = To.Local
        SAFOpBoard.localTargetPath = dir
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, null)
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class UsbPageTest : AppTest() {
    @Test
    fun browseFoldersSortedOpenBreadcrumbAndBack() {
        val drive = drive()
        File(drive, "b.txt").writeText("bbb")
        File(drive, "zeta").mkdir()
        File(drive, "Alpha/Sub").mkdirs()
        File(drive, "Alpha/Sub/deep.txt").writeText("x")
        // Dot files are never among the rows.
        File(drive, ".hidden").writeText("h")
        // Named like a partial copy; the load deletes it instead of listing it.
        File(drive, ".c.txt.hiBackTemp").writeText("partial")
        val main = Usb.open()

        // Folders come first, then files, each group by name.
        Usb.waitRows(main, "Alpha", "zeta", "b.txt")
        assertFalse("leftover temp copy is removed", File(drive, ".c.txt.hiBackTemp").exists())
        val footer = (Usb.list(main).adapter as UsbFileAdapter).footerLayout!!.findViewById<TextView>(R.id.content)
        // Two folders and one file, with dot files not counted: dir_num(2) + key_dh + file_num(1).
        val counts = main.getString(R.string.dir_num, 2) + main.getString(R.string.key_dh) + main.getString(R.string.file_num, 1)
        until({ "footer '$counts', shown '${footer.text}'" }) { footer.text.toString() == counts && footer.isShown }

        Usb.tapRow(main, "Alpha")
        Usb.waitRows(main, "Sub")
        Usb.tapRow(main, "Sub")
        Usb.waitRows(main, "deep.txt")
        assertEquals("Sub", Usb.text(main, R.id.tvTitle))
        // One crumb per folder below the root, here Alpha then Sub.
        val crumbs = Usb.view<ViewGroup>(main, R.id.mLinearTopNavi)
        assertEquals(listOf("Alpha", "Sub"), (0 until crumbs.childCount).map { crumbs.getChildAt(it).findViewById<TextView>(R.id.mTvNaviItem).text.toString() })

        crumbs.getChildAt(0).performClick()
        Usb.waitRows(main, "Sub")
        assertEquals("Alpha", Usb.text(main, R.id.tvTitle))
        main.onBackPressed()
        Usb.waitRows(main, "Alpha", "zeta", "b.txt")
        // At the drive's root the page leaves back to the app: the exit tip shows.
        main.onBackPressed()
        assertEquals(main.getString(R.string.exit_app_tip), Usb.toast())
    }

    @Test
    fun emptyFolderOffersUploadAndTilesOpenTheUploadLists() {
        val drive = drive()
        File(drive, "empty").mkdir()
        val main = Usb.open()
        Usb.waitRows(main, "empty")
        Usb.tapRow(main, "empty")
        until({ "empty state" }) { Usb.view<View>(main, R.id.load_data_tips_layout).isShown }
        assertEquals(main.getString(R.string.load_no_data_add), Usb.text(main, R.id.tv_load_tip))
        assertEquals(main.getString(R.string.add_local_file), Usb.text(main, R.id.tv_reload))

        val opened = ArrayList<Intent>()
        // This order fixes the indices below: 0 phone space, 1 music, 2 doc, 3 video. Each round
        // reopens the pop-up through tv_reload and takes the activity its tile started.
        for (title in listOf(R.string.phone_space, R.string.music, R.string.doc, R.string.video)) {
            Usb.view<View>(main, R.id.tv_reload).performClick()
            Usb.tile(main, title).performClick()
            opened += shadowOf(main).nextStartedActivity
            idle(400)
        }
        assertEquals(LocalFileActivity::class.java.name, opened[0].component!!.className)
        assertEquals("upload", opened[0].getStringExtra("type"))
        // Music and documents share one list activity, told apart by index: 3 for music, 4 for
        // documents.
        for ((i, index) in listOf(1 to 3, 2 to 4)) {
            assertEquals(LocalMusicAndDocListActivity::class.java.name, opened[i].component!!.className)
            assertEquals(index, opened[i].getIntExtra("index", 0))
            assertTrue(opened[i].getBooleanExtra("isUpload", false))
        }
        assertEquals(LocalVideoListActivity::class.java.name, opened[3].component!!.className)
        assertTrue(opened[3].getBooleanExtra("isUpload", false))
    }

    @Test
    fun severalDrivesListPartitionsAndEachAsksForItsGrant() {
        File(drive("AAAA-0001", 64), "on-a.txt").writeText("a")
        File(drive("BBBB-0002", 16), "on-b.txt").writeText("b")
        val main = Usb.open()
        val parts = Usb.view<RecyclerView>(main, R.id.rvPartition)
        until({ "partition list" }) { parts.isShown && parts.childCount == 2 }
        fun part(i: Int) = parts.getChildAt(i)
        val names = (0..1).map { part(it).findViewById<TextView>(R.id.tvName).text.toString() }
        // Rows follow SAFHelper.usbList order, so the checks below go by that list, not by
        // creation order.
        assertEquals(SAFHelper.usbList.map { it.disPlayName }, names)
        // each drive shows its own used/total (a drive of freeMb free has as much used, of twice that)
        fun cap(mb: Float) = FileUtil.formatFromSizeByByte(mb * 1024 * 1024) + "/" + FileUtil.formatFromSizeByByte(2 * mb * 1024 * 1024)
        // AAAA-0001, made with 64 MB free, reads 64 MB used over 128 MB; BBBB-0002 reads 16 over
        // 32, each formatted by FileUtil.
        assertEquals(SAFHelper.usbList.map { cap(if (it.name == "AAAA-0001") 64f else 16f) },
            (0..1).map { part(it).findViewById<TextView>(R.id.tvCap).text.toString() })

        // The first drive was granted on the way in: it opens at once, and back returns to the list.
        part(0).performClick()
        // The file name comes from the drive's name: AAAA-0001 gives on-a.txt, BBBB-0002 gives
        // on-b.txt.
        Usb.waitRows(main, "on-" + SAFHelper.usbList[0].name.substring(0, 1).lowercase() + ".txt")
        assertEquals(names[0], Usb.text(main, R.id.tvTitle))
        // Back at a drive's root returns to the partition list, where a single drive's root gave
        // the exit tip.
        main.onBackPressed()
        until({ "partition list again" }) { parts.isShown }

        // The second asks for access first; once granted it opens.
        part(1).performClick()
        Usb.dialogWith(R.id.positiveButton).tap(R.id.positiveButton)
        // After this grant the row is tapped again to open the drive.
        grantInPicker(main, SAFHelper.usbList[1].name)
        part(1).performClick()
        Usb.waitRows(main, "on-" + SAFHelper.usbList[1].name.substring(0, 1).lowercase() + ".txt")
    }

    @Test
    fun pullToRefreshShowsWhatChangedOnTheDrive() {
        val drive = drive()
        File(drive, "one.txt").writeText("1")
        val main = Usb.open()
        Usb.waitRows(main, "one.txt")
        // Written after the first load, so seeing it needs the listing read again, here by the
        // pull.
        File(drive, "two.txt").writeText("2")
        Usb.pull(main)
        Usb.waitRows(main, "one.txt", "two.txt")
    }

    @Test
    fun filesAddedFromThePhoneShowWithoutAPull() {
        File(drive(), "one.txt").writeText("1")
        writeFiles(Environment.getExternalStorageDirectory(), "new.txt")
        val main = Usb.open()
        Usb.waitRows(main, "one.txt")
        Usb.menuButton(main).performClick()
        Usb.tile(main, R.string.phone_space).performClick()
        // Robolectric only records the started intent, so the picker is built from it.
        val picker = Robolectric.buildActivity(LocalFileActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val rv = picker.findViewById<RecyclerView>(R.id.recyclerView)
        until({ "new.txt in the picker" }) { "new.txt" in rv.texts(R.id.file_name) }
        rv.rowWith(R.id.file_name, "new.txt").findViewById<View>(R.id.ivMoreOperate).tap()
        picker.tap(R.id.btn_upload)
        until({ "picker closed" }) { picker.isFinishing }
        // No pull here: the upload refreshes the listing itself, with new.txt sorting before
        // one.txt.
        Usb.waitRows(main, "new.txt", "one.txt")
    }
}
