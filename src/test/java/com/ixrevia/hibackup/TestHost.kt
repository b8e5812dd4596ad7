package com.ixrevia.hibackup

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.feedback.FeedbackPictureManager
import com.ixrevia.hibackup.image.LocalImageManager
import com.ixrevia.hibackup.image.UsbImageManager
import com.ixrevia.hibackup.localfile.LocalFileActivity
import com.ixrevia.hibackup.localfile.LocalFileAdapter
import com.ixrevia.hibackup.localfile.localImage.LocalImageAlbumActivity
import com.ixrevia.hibackup.player.AudioPlayerActivity
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.saf.UsbFileAdapter
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.ToolUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.time.Duration

// Test-side steps the area tests share: a fresh app per test, the main looper, bounded waits, taps, drives.

/**
 * Robolectric keeps the app classes' statics across the tests of one JVM: each test starts here from
 * the state a fresh app has, on a device with its shared storage.
 */
abstract class AppTest {
    @Before
    fun freshApp() {
        Device.storage()
        MainActivity.curMode = MainActivity.Mode.Normal
        HSApplication.isInitSDK = false
        HSApplication.showStoragePermissionDialog = false
        HSApplication.fileItems.clear()
        SAFHelper.usbList = ArrayList()
        StorageHelper.TFCARD = ""
        UsbFileFragment.target = null
        SAFOpBoard.cancel()
        SAFOpBoard.usbTargetPath = null
        SAFOpBoard.localTargetPath = null
        TransDialogUtil.dialogDismiss = null
        DialogUtil.confirmDialog = null
        DialogUtil.dialog = null
        LocalImageAlbumActivity.albumBucket = null
        LocalImageManager.clean()
        UsbImageManager.clean()
        FeedbackPictureManager.feedList.clear()
        setStatic(AudioPlayerActivity::class.java, "curPlayType", 0)
        // a fresh EventBus: activities of earlier tests stay registered on the old one
        setStatic(EventBus::class.java, "defaultInstance", null)
        // ButterKnife's click debounce is static and is re-armed by a main-looper post that a test's end drops
        setStatic(butterknife.internal.DebouncingOnClickListener::class.java, "enabled", true)
        freshClicks()
        Glide.tearDown()  // Glide's singleton keeps an earlier test's cache folder
    }

    private fun setStatic(cls: Class<*>, field: String, value: Any?) = cls.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
}

val app: Application get() = RuntimeEnvironment.getApplication()

fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Waits (10 s at most) for work on other threads, running the main looper 50 ms on each round. */
fun until(what: () -> String, cond: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (true) {
        idle(50)
        if (cond()) return
        check(System.nanoTime() < end) { "timed out waiting for " + what() }
        Thread.sleep(10)
    }
}

fun until(what: String = "condition", cond: () -> Boolean) = until({ what }, cond)

/** Lets the next tap through the app's one-second double-tap guard. */
fun freshClicks() = ToolUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)

/** Taps the view, then runs the main looper [ms] ms on. */
fun View.tap(ms: Long = 0) { performClick(); idle(ms) }
fun Activity.tap(id: Int, ms: Long = 0) = findViewById<View>(id).tap(ms)
fun Dialog.tap(id: Int, ms: Long = 0) = findViewById<View>(id).tap(ms)

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

/** The texts of view [id] in the rows the list shows, top to bottom. */
fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

/** The shown row whose view [id] reads [text]. */
fun RecyclerView.rowWith(id: Int, text: String): View =
    (0 until childCount).map { getChildAt(it) }.first { it.findViewById<TextView>(id)?.text?.toString() == text }

/** A finger put down at (x0, y0), moved in [steps] even steps to (x1, y1) and lifted; a frame passes after each event. */
fun swipe(v: View, x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 10) {
    fun event(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        idle(16)
    }
    event(MotionEvent.ACTION_DOWN, x0, y0)
    for (i in 1..steps) event(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps)
    event(MotionEvent.ACTION_UP, x1, y1)
}

/** Writes small files named [names] into [dir]. */
fun writeFiles(dir: File, vararg names: String) = names.forEach { File(dir, it).writeBytes(ByteArray(64) { b -> b.toByte() }) }

/** Plugs drive [uuid] with [freeMb] MB free (of twice that); returns its folder. */
fun drive(uuid: String = "1A2B-3C4D", freeMb: Int = 1024): File =
    Device.plugUsb(uuid).also { ShadowStatFs.registerStats(it, freeMb * 512, freeMb * 256, freeMb * 256) }

/**
 * Plugs drive [uuid] with [freeMb] MB free and lets the app list the drives: its home screen does that as it starts
 * (MainActivity.readDeviceList). [granted]: the user gave it access earlier (a persisted tree grant).
 */
fun listedDrive(uuid: String = "1A2B-3C4D", granted: Boolean = true, freeMb: Int = 512): File {
    val dir = drive(uuid, freeMb)
    if (granted) app.contentResolver.takePersistableUriPermission(Device.tree(uuid), Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    Robolectric.buildActivity(MainActivity::class.java).create()
    return dir
}

/** Answers the system folder picker that [act] opened with the tree of drive [uuid]; returns the request code. */
fun grantInPicker(act: Activity, uuid: String = "1A2B-3C4D"): Int {
    val req = shadowOf(act).nextStartedActivityForResult
    shadowOf(act).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Device.tree(uuid)).addFlags(3))
    idle()
    return req.requestCode
}

/** Taps the row named [name] of the phone file list [rv] once it shows it. */
fun tapLocalRow(rv: RecyclerView, name: String) {
    val data = { (rv.adapter as LocalFileAdapter).data }
    until("$name listed") { data().any { it.file.name == name } && rv.childCount > 0 }
    rv.findViewHolderForAdapterPosition(data().indexOfFirst { it.file.name == name })!!.itemView.findViewById<View>(R.id.ll_item).performClick()
}

/** The next activity [act] starts that is a [cls]. */
fun nextStarted(act: Activity, cls: Class<*>): Intent {
    var next: Intent? = null
    until("${cls.simpleName} started") { next = shadowOf(act).nextStartedActivity; next?.component?.className == cls.name }
    return next!!
}

/** Opens the phone's file list and taps the row named [name]; returns the intent the tap starts for a [viewer]. */
fun tapInLocalList(name: String, viewer: Class<*>): Intent {
    val act = Robolectric.buildActivity(LocalFileActivity::class.java).setup().get()
    tapLocalRow(act.findViewById(R.id.recyclerView), name)
    return nextStarted(act, viewer)
}

/** Plugs a granted drive holding [files], opens the USB tab and taps [name]; returns the drive and the intent the tap starts for a [viewer]. */
fun tapInUsbList(name: String, viewer: Class<*>, vararg files: String): Pair<File, Intent> {
    val drive = listedDrive()
    writeFiles(drive, *files)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idle(500)
    main.tap(R.id.index_usb, 500)
    val rv = main.supportFragmentManager.fragments.filterIsInstance<UsbFileFragment>().single().requireView().findViewById<RecyclerView>(R.id.recyclerView)
    val data = { (rv.adapter as? UsbFileAdapter)?.data.orEmpty() }
    until("$name listed") { data().any { it.name == name } && rv.childCount > 0 }
    rv.findViewHolderForAdapterPosition(data().indexOfFirst { it.name == name })!!.itemView.findViewById<View>(R.id.llMain).performClick()
    return drive to nextStarted(main, viewer)
}

/** The backup dialog, once the backup reports success (its button turns to "to_see"). */
fun waitForBackup(): Dialog {
    val d = latestDialog()
    until("backup success") { d.text(R.id.cancel) == app.getString(R.string.to_see) }
    return d
}

/** The device folder of this phone on the drive: <usb>/HiBackup/<MODEL(uuid5)>. */
fun deviceFolder(usb: File) = File(usb, "HiBackup/" + com.ixrevia.hibackup.backup.BackUpUtil.getPhoneBackUpBaseRoot())

/** Records the app's EventBus messages from now on. */
class BusLog {
    val got: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    @Subscribe fun on(msg: String) { got += msg }
    init { EventBus.getDefault().register(this) }
}
