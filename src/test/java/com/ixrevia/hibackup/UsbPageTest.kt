package com.ixrevia.hibackup

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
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
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.saf.UsbFileAdapter
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.view.UploadSpringPop.PopSubView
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
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Reaching and driving the USB page as a user does: the USB tab, its grant, rows, dialogs, the chooser. */
internal object Usb {
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits (10 s at most) for work on other threads, running the main looper meanwhile. */
    fun until(what: () -> String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle(10)
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for " + what() }
            Thread.sleep(20)
        }
    }

    fun reset() {
        SAFHelper.usbList = ArrayList()
        UsbFileFragment.target = null
        SAFOpBoard.cancel()
        TransDialogUtil.dialogDismiss = null
    }

    /** Plugs drive [uuid] with [freeMb] MB free; returns its folder. */
    fun drive(uuid: String = "1A2B-3C4D", freeMb: Int = 1024): File {
        val dir = Device.plugUsb(uuid)
        ShadowStatFs.registerStats(dir, freeMb * 512, freeMb * 256, freeMb * 256)
        return dir
    }

    /** Starts the app, taps the USB tab, confirms the access prompt and grants the first drive. */
    fun open(): MainActivity {
        Device.storage()
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, 1 shl 19, 1 shl 19)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.index_usb).performClick()
        idle(400)
        dialogWith(R.id.positiveButton).findViewById<View>(R.id.positiveButton).performClick()
        grant(main, SAFHelper.usbList[0].name)
        return main
    }

    /** Answers the system folder picker the app opened with the tree of drive [uuid]. */
    fun grant(act: Activity, uuid: String) {
        val req = shadowOf(act).nextStartedActivityForResult
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Device.tree(uuid)).addFlags(3))
        idle()
    }

    fun page(act: FragmentActivity) = act.supportFragmentManager.fragments.last { it is UsbFileFragment } as UsbFileFragment

    fun list(act: FragmentActivity): RecyclerView = view(act, R.id.recyclerView)
    fun <T : View> view(act: FragmentActivity, id: Int): T = page(act).requireView().findViewById(id)

    /** Names on the rows the list shows, top to bottom. */
    fun rows(act: FragmentActivity): List<String> {
        idle(50)
        val rv = list(act)
        return (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.file_name)?.text?.toString() }
    }

    fun row(act: FragmentActivity, name: String): View {
        val rv = list(act)
        return (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(R.id.file_name)?.text == name }
    }

    fun tapRow(act: FragmentActivity, name: String) = row(act, name).findViewById<View>(R.id.llMain).performClick()

    fun waitRows(act: FragmentActivity, vararg names: String) =
        until({ "rows ${names.toList()}, shown ${rows(act)}" }) { rows(act) == names.toList() }

    fun text(act: FragmentActivity, id: Int) = view<TextView>(act, id).text.toString()

    /** The newest showing dialog that holds view [id]. */
    fun dialogWith(id: Int): Dialog {
        var d: Dialog? = null
        until({ "a dialog with ${RuntimeEnvironment.getApplication().resources.getResourceEntryName(id)}; toast ${toast()}" }) {
            d = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.findViewById<View>(id) != null }
            d != null
        }
        return d!!
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The tile titled [title] of the upload menu's open pop-up. */
    fun tile(act: Activity, title: Int): View {
        fun find(v: View): View? = when {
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
        return (0 until content.childCount).map { content.getChildAt(it) }
            .first { it is FrameLayout && it.childCount == 1 && it.getChildAt(0) is LottieAnimationView }
    }

    /** Pulls the list down past the refresh threshold and lets go. */
    fun pull(act: FragmentActivity) {
        val swipe = view<View>(act, R.id.swipeRefreshLayout)
        var t = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f,
                MotionEvent.ACTION_MOVE to 800f, MotionEvent.ACTION_UP to 800f)) {
            val e = MotionEvent.obtain(t, t, action, 100f, y, 0)
            swipe.dispatchTouchEvent(e)
            e.recycle()
            t += 20
        }
        idle()
    }

    /** Picks the USB folder [path] in the chooser the page opened (TransActivity) and returns its answer to [act]. */
    fun chooseUsbTarget(act: Activity, vararg path: String): String {
        val req = shadowOf(act).nextStartedActivityForResult
        val trans = chooser(req.intent)
        for (p in path) {
            until({ "$p in the chooser, shown ${rows(trans)}" }) { p in rows(trans) }
            tapRow(trans, p)
        }
        until({ "chooser opened ${path.toList()}" }) { path.isEmpty() || text(trans, R.id.tvTitle) == path.last() }
        val label = text(trans, R.id.btn)
        view<View>(trans, R.id.btn).performClick()
        check(trans.isFinishing)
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
        SAFOpBoard.to = To.Local
        SAFOpBoard.localTargetPath = dir
        shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, null)
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class UsbPageTest {
    @Before
    fun setUp() = Usb.reset()

    @Test
    fun browseFoldersSortedOpenBreadcrumbAndBack() {
        val drive = Usb.drive()
        File(drive, "b.txt").writeText("bbb")
        File(drive, "zeta").mkdir()
        File(drive, "Alpha/Sub").mkdirs()
        File(drive, "Alpha/Sub/deep.txt").writeText("x")
        File(drive, ".hidden").writeText("h")
        File(drive, ".c.txt.hiBackTemp").writeText("partial")
        val main = Usb.open()

        Usb.waitRows(main, "Alpha", "zeta", "b.txt")
        assertFalse("leftover temp copy is removed", File(drive, ".c.txt.hiBackTemp").exists())
        val footer = (Usb.list(main).adapter as UsbFileAdapter).footerLayout!!.findViewById<TextView>(R.id.content)
        val counts = main.getString(R.string.dir_num, 2) + main.getString(R.string.key_dh) + main.getString(R.string.file_num, 1)
        Usb.until({ "footer '$counts', shown '${footer.text}'" }) { footer.text.toString() == counts && footer.isShown }

        Usb.tapRow(main, "Alpha")
        Usb.waitRows(main, "Sub")
        Usb.tapRow(main, "Sub")
        Usb.waitRows(main, "deep.txt")
        assertEquals("Sub", Usb.text(main, R.id.tvTitle))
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
        val drive = Usb.drive()
        File(drive, "empty").mkdir()
        val main = Usb.open()
        Usb.waitRows(main, "empty")
        Usb.tapRow(main, "empty")
        Usb.until({ "empty state" }) { Usb.view<View>(main, R.id.load_data_tips_layout).isShown }
        assertEquals(main.getString(R.string.load_no_data_add), Usb.text(main, R.id.tv_load_tip))
        assertEquals(main.getString(R.string.add_local_file), Usb.text(main, R.id.tv_reload))

        val opened = ArrayList<Intent>()
        for (title in listOf(R.string.phone_space, R.string.music, R.string.doc, R.string.video)) {
            Usb.view<View>(main, R.id.tv_reload).performClick()
            Usb.tile(main, title).performClick()
            opened += shadowOf(main).nextStartedActivity
            Usb.idle(400)
        }
        assertEquals(LocalFileActivity::class.java.name, opened[0].component!!.className)
        assertEquals("upload", opened[0].getStringExtra("type"))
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
        File(Usb.drive("AAAA-0001"), "on-a.txt").writeText("a")
        File(Usb.drive("BBBB-0002"), "on-b.txt").writeText("b")
        val main = Usb.open()
        val parts = Usb.view<RecyclerView>(main, R.id.rvPartition)
        Usb.until({ "partition list" }) { parts.isShown && parts.childCount == 2 }
        fun part(i: Int) = parts.getChildAt(i)
        val names = (0..1).map { part(it).findViewById<TextView>(R.id.tvName).text.toString() }
        assertEquals(SAFHelper.usbList.map { it.disPlayName }, names)

        // The first drive was granted on the way in: it opens at once, and back returns to the list.
        part(0).performClick()
        Usb.waitRows(main, "on-" + SAFHelper.usbList[0].name.substring(0, 1).lowercase() + ".txt")
        assertEquals(names[0], Usb.text(main, R.id.tvTitle))
        main.onBackPressed()
        Usb.until({ "partition list again" }) { parts.isShown }

        // The second asks for access first; once granted it opens.
        part(1).performClick()
        Usb.dialogWith(R.id.positiveButton).findViewById<View>(R.id.positiveButton).performClick()
        Usb.grant(main, SAFHelper.usbList[1].name)
        part(1).performClick()
        Usb.waitRows(main, "on-" + SAFHelper.usbList[1].name.substring(0, 1).lowercase() + ".txt")
    }

    @Test
    fun withoutADriveThePageAsksToPlugOne() {
        Device.storage()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.index_usb).performClick()
        Usb.idle(400)
        Usb.until({ "no-drive state" }) { Usb.view<View>(main, R.id.load_data_tips_layout).isShown }
        assertEquals(main.getString(R.string.attach_usb), Usb.text(main, R.id.tv_load_tip))
        assertFalse(Usb.view<View>(main, R.id.header).isShown)
    }

    @Test
    fun pullToRefreshShowsWhatChangedOnTheDrive() {
        val drive = Usb.drive()
        File(drive, "one.txt").writeText("1")
        val main = Usb.open()
        Usb.waitRows(main, "one.txt")
        File(drive, "two.txt").writeText("2")
        Usb.pull(main)
        Usb.waitRows(main, "one.txt", "two.txt")
    }
}
