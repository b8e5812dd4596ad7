package com.ixrevia.hibackup

import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.localfile.LocalFileActivity
import com.ixrevia.hibackup.localfile.LocalFileAdapter
import com.ixrevia.hibackup.localfile.LocalFileFragment
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.player.AudioPlayerActivity
import com.ixrevia.hibackup.player.VideoPlayerActivity
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.UsbFileAdapter
import com.ixrevia.hibackup.saf.UsbFileFragment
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
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private lateinit var root: File

    @Before
    fun setUp() {
        Device.storage()
        root = File(LocalFileFragment.ROOT).apply { deleteRecursively(); mkdirs() }
        HSApplication.fileItems.clear()
        SAFHelper.usbList.clear()
        AudioPlayerActivity::class.java.getDeclaredField("curPlayType").apply { isAccessible = true }.setInt(null, 0)
        // ButterKnife's click debounce is static and is re-armed by a main-looper post that a test's end drops
        butterknife.internal.DebouncingOnClickListener::class.java.getDeclaredField("enabled")
            .apply { isAccessible = true }.setBoolean(null, true)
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

    private fun files(vararg names: String) = names.forEach { File(root, it).writeBytes(ByteArray(32)) }

    private fun list(vararg names: String) = names.forEach { n ->
        HSApplication.fileItems.add(HSFileItem().apply { fileName = n; filePath = File(root, n).path })
    }

    private fun video(index: Int) = Robolectric.buildActivity(VideoPlayerActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java).putExtra("index", index).putExtra("from", From.Local)).setup().get()

    /** The media engine's part: the file opened in [v] is ready to play. */
    private fun prepared(v: VideoView, duration: Int = 60_000) {
        shadowOf(v).setDuration(duration)
        shadowOf(v).onPreparedListener.onPrepared(null)
        idle()
    }

    private fun click(a: android.app.Activity, id: Int) {
        a.findViewById<View>(id).performClick()
        idle()
    }

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    @Test
    fun tapOnVideoPlaysItFromTheFolderVideos() {
        files("a.mp4", "b.txt", "c.mp4", "d.mp4")
        val intent = tapInLocalList("c.mp4")
        assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("index", -1))
        assertEquals(listOf("a.mp4", "c.mp4", "d.mp4"), HSApplication.fileItems.map { it.fileName })

        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        val vv = player.findViewById<VideoView>(R.id.video_view)
        assertEquals(File(root, "c.mp4").path, shadowOf(vv).videoPath)
        assertEquals("c", text(player, R.id.player_overlay_title))
        prepared(vv)
        assertTrue(vv.isPlaying)
        idle(1000)
        assertEquals("01:00", text(player, R.id.player_overlay_length))
        click(player, R.id.play_button)
        assertFalse(vv.isPlaying)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.mid_play_next).visibility)
        click(player, R.id.mid_play_next)
        assertTrue(vv.isPlaying)
        idle(6000)
        assertEquals(View.GONE, player.findViewById<View>(R.id.player_overlay_top).visibility)
    }

    @Test
    fun errorShowsNoticeAndPlayReopensFile() {
        files("a.mp4")
        list("a.mp4")
        val player = video(0)
        val vv = player.findViewById<VideoView>(R.id.video_view)
        shadowOf(vv).onErrorListener.onError(null, 1, 0)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.file_cant_play).visibility)
        click(player, R.id.play_button)
        // reopened, so it waits to be prepared again
        assertFalse(vv.isPlaying)
        assertEquals(File(root, "a.mp4").path, shadowOf(vv).videoPath)
        prepared(vv)
        assertEquals(View.GONE, player.findViewById<View>(R.id.file_cant_play).visibility)
    }

    @Test
    fun deleteRemovesFileAndPlaysNext() {
        files("a.mp4", "b.mp4")
        list("a.mp4", "b.mp4")
        val player = video(0)
        prepared(player.findViewById(R.id.video_view))
        click(player, R.id.player_overlay_delete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton).performClick()
        idle()
        assertFalse(File(root, "a.mp4").exists())
        assertEquals("b", text(player, R.id.player_overlay_title))
        assertEquals(File(root, "b.mp4").path, shadowOf(player.findViewById<VideoView>(R.id.video_view)).videoPath)
        click(player, R.id.player_overlay_delete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton).performClick()
        idle()
        assertTrue(player.isFinishing)
    }

    @Test
    fun tapOnUsbVideoPlaysItAndDeleteGoesThroughSaf() {
        val drive = Device.plugUsb()
        for (n in listOf("a.mp4", "n.txt", "b.mp4")) File(drive, n).writeBytes(ByteArray(32))
        RuntimeEnvironment.getApplication().contentResolver.takePersistableUriPermission(Device.tree(), 3)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(500)
        main.findViewById<View>(R.id.index_usb).performClick()
        idle(500)
        val rv = main.supportFragmentManager.fragments.filterIsInstance<UsbFileFragment>().single().requireView()
            .findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { (rv.adapter as? UsbFileAdapter)?.data?.any { it.name == "b.mp4" } == true && rv.childCount > 0 }
        val pos = (rv.adapter as UsbFileAdapter).data.indexOfFirst { it.name == "b.mp4" }
        rv.findViewHolderForAdapterPosition(pos)!!.itemView.findViewById<View>(R.id.llMain).performClick()
        var intent: Intent? = null
        waitFor { intent = shadowOf(main).nextStartedActivity; intent?.component?.className == VideoPlayerActivity::class.java.name }
        assertEquals(1, intent!!.getIntExtra("index", -1))
        assertEquals(From.Usb, intent!!.getSerializableExtra("from"))

        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        val vv = player.findViewById<VideoView>(R.id.video_view)
        assertEquals(HSApplication.fileItems[1].filePath, shadowOf(vv).videoPath)
        assertEquals("b", text(player, R.id.player_overlay_title))
        prepared(vv)
        click(player, R.id.player_overlay_delete)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton).performClick()
        idle()
        assertFalse(File(drive, "b.mp4").exists())
        assertTrue(File(drive, "a.mp4").exists())
        assertEquals("a", text(player, R.id.player_overlay_title))
    }

    @Test
    fun moveFromOverlayMovesVideoToChosenFolderAndPlaysNext() {
        files("a.mp4", "b.mp4")
        File(root, "dest").mkdirs()
        // the phone's storage has free space
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000)
        list("a.mp4", "b.mp4")
        val player = video(0)
        click(player, R.id.player_overlay_move)
        val req = shadowOf(player).nextStartedActivityForResult
        assertEquals(TransActivity::class.java.name, req.intent.component!!.className)
        // the user opens "dest" in the folder chooser and confirms it
        val chooser = Robolectric.buildActivity(TransActivity::class.java, req.intent).setup().get()
        val rv = chooser.findViewById<RecyclerView>(R.id.recyclerView)
        waitFor { (rv.adapter as LocalFileAdapter).data.any { it.file.name == "dest" } && rv.childCount > 0 }
        rv.findViewHolderForAdapterPosition((rv.adapter as LocalFileAdapter).data.indexOfFirst { it.file.name == "dest" })!!
            .itemView.findViewById<View>(R.id.ll_item).performClick()
        val dest = File(root, "dest")
        waitFor { chooser.supportFragmentManager.fragments.filterIsInstance<LocalFileFragment>().single().viewModel.currentFile.value == dest }
        click(chooser, R.id.btn)
        assertTrue(chooser.isFinishing)
        shadowOf(player).receiveResult(req.intent, shadowOf(chooser).resultCode, null)
        idle()
        assertEquals("b", text(player, R.id.player_overlay_title))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.moveConfirm).performClick()
        waitFor { File(dest, "a.mp4").exists() && !File(root, "a.mp4").exists() }
    }

    @Test
    fun seekBarAndSwipesSeekAndSetVolumeAndBrightness() {
        files("a.mp4")
        list("a.mp4")
        val player = video(0)
        val vv = player.findViewById<VideoView>(R.id.video_view)
        prepared(vv, 100_000)
        idle(1000)
        val bar = player.findViewById<SeekBar>(R.id.player_overlay_seekbar)
        bar.progress = 250
        // the user lets go of the thumb
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(25_000, vv.currentPosition)

        val root = player.findViewById<View>(R.id.root_layout)
        val w = root.width.toFloat()
        val h = root.height.toFloat()
        assertTrue(w > 0 && h > 0)
        val am = player.getSystemService(AudioManager::class.java)
        val before = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        swipe(root, w * 0.9f, h * 0.8f, w * 0.9f, h * 0.2f)
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) > before)
        swipe(root, w * 0.1f, h * 0.2f, w * 0.1f, h * 0.8f)
        val b = player.window.attributes.screenBrightness
        assertTrue(b >= 0f && b < 0.5f)
        swipe(root, w * 0.2f, h * 0.5f, w * 0.8f, h * 0.5f)
        assertTrue(vv.currentPosition > 25_000)
    }

    private fun swipe(v: View, x0: Float, y0: Float, x1: Float, y1: Float) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0))
        for (i in 1..10) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
            x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0))
        idle()
    }

    @Test
    fun tapOnMusicPlaysListWithNextPreviousAndModes() {
        files("a.mp3", "b.mp3", "c.mp3", "x.txt")
        val intent = tapInLocalList("a.mp3")
        assertEquals(AudioPlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(0, intent.getIntExtra("index", -1))
        val player = Robolectric.buildActivity(AudioPlayerActivity::class.java, intent).setup().get()
        val vv = player.findViewById<VideoView>(R.id.video_view)
        assertEquals("a", text(player, R.id.audio_name))
        prepared(vv)
        assertTrue(vv.isPlaying)
        click(player, R.id.pre)
        assertEquals("c", text(player, R.id.audio_name))
        click(player, R.id.next)
        assertEquals("a", text(player, R.id.audio_name))
        assertEquals(File(root, "a.mp3").path, shadowOf(vv).videoPath)
        // end of track in order mode: next one
        shadowOf(vv).onCompletionListener.onCompletion(null)
        assertEquals("b", text(player, R.id.audio_name))

        val type = player.findViewById<ImageView>(R.id.audio_play_type)
        click(player, R.id.audio_play_type)
        assertEquals(R.mipmap.id_audio_single, shadowOf(type.drawable).createdFromResId)
        shadowOf(vv).onCompletionListener.onCompletion(null)
        assertEquals("b", text(player, R.id.audio_name))
        click(player, R.id.audio_play_type)
        assertEquals(R.mipmap.id_audio_random, shadowOf(type.drawable).createdFromResId)
        click(player, R.id.audio_play_type)
        assertEquals(R.mipmap.id_audio_order, shadowOf(type.drawable).createdFromResId)
        // a track that cannot be played is skipped
        shadowOf(vv).onErrorListener.onError(null, 1, 0)
        assertEquals("c", text(player, R.id.audio_name))
    }
}
