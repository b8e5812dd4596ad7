/*
 * Robolectric tests that run the video and audio player activities as a user would, standing in
 * for the media engine by calling the shadow VideoView's captured listeners. Each test first
 * writes small files under LocalFileFragment.ROOT and fills HSApplication.fileItems, either
 * directly or by tapping a row in the phone or USB list. It then builds the player with an "index"
 * and a "from" extra. The player looks its file up in that shared list by index, so the files and
 * the list must be in place before setup() runs. Playback starts only once prepared() fires
 * onPrepared, and errors, completion and focus changes are delivered the same way.
 */
package com.ixrevia.hibackup

import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.VideoView
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.localfile.LocalFileFragment
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.player.AudioPlayerActivity
import com.ixrevia.hibackup.player.VideoPlayerActivity
import com.ixrevia.hibackup.saf.From
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlayerTest : AppTest() {
    private val root get() = File(LocalFileFragment.ROOT)

    /**
     * Each name becomes a 64-byte file directly under root.
     */
    private fun files(vararg names: String) = writeFiles(root, *names)

    /**
     * Adds one entry per name to the shared list the players index into, with filePath set to the
     * file under root; fileName keeps the extension, while the titles asserted below drop it
     * (c.mp4 shows as c).
     */
    private fun list(vararg names: String) = names.forEach { n ->
        HSApplication.fileItems.add(HSFileItem().apply { fileName = n; filePath = File(root, n).path })
    }

    /** The video player started over the phone's videos [names] at [index], as the video list starts it. */
    private fun video(index: Int, vararg names: String): VideoPlayerActivity {
        // The files and the list are both set up before the activity is built, since setup() runs
        // its creation, and with nothing at the index the player finishes.
        files(*names)
        list(*names)
        return Robolectric.buildActivity(VideoPlayerActivity::class.java,
            Intent(app, VideoPlayerActivity::class.java).putExtra("index", index).putExtra("from", From.Local)).setup().get()
    }

    /** The media engine's part: the file opened in [v] is ready to play. */
    private fun prepared(v: VideoView, duration: Int = 60_000) {
        // The duration is set before onPrepared so the length label has it; the default 60 000 ms
        // shows as 01:00.
        shadowOf(v).setDuration(duration)
        // Fires the player's own prepared listener with no MediaPlayer; idle() then runs what it
        // posted to the main looper.
        shadowOf(v).onPreparedListener.onPrepared(null)
        idle()
    }

    @Test
    fun tapOnVideoPlaysItFromTheFolderVideos() {
        // b.txt is not a video, so the list built from the folder holds a, c and d, and the tap on
        // c passes index 1.
        files("a.mp4", "b.txt", "c.mp4", "d.mp4")
        val intent = tapInLocalList("c.mp4", VideoPlayerActivity::class.java)
        assertEquals(1, intent.getIntExtra("index", -1))
        assertEquals(listOf("a.mp4", "c.mp4", "d.mp4"), HSApplication.fileItems.map { it.fileName })

        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        val vv = player.findViewById<VideoView>(R.id.video_view)
        // The player hands the file's path to the VideoView at once, before the file is prepared.
        assertEquals(File(root, "c.mp4").path, shadowOf(vv).videoPath)
        assertEquals("c", player.text(R.id.player_overlay_title))
        prepared(vv)
        assertTrue(vv.isPlaying)
        // One second of looper time lets the posted UI work fill the length label: 60 000 ms reads
        // 01:00 as minutes:seconds.
        idle(1000)
        assertEquals("01:00", player.text(R.id.player_overlay_length))
        // Pausing stops playback and shows the middle play button, whose tap resumes it.
        player.tap(R.id.play_button)
        assertFalse(vv.isPlaying)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.mid_play_next).visibility)
        player.tap(R.id.mid_play_next)
        assertTrue(vv.isPlaying)
        // After six seconds without input, the top overlay is hidden.
        idle(6000)
        assertEquals(View.GONE, player.findViewById<View>(R.id.player_overlay_top).visibility)
    }

    @Test
    fun errorShowsNoticeAndPlayReopensFile() {
        val player = video(0, "a.mp4")
        val vv = player.findViewById<VideoView>(R.id.video_view)
        // what = 1 is MediaPlayer.MEDIA_ERROR_UNKNOWN; the player answers with the can't-play
        // notice.
        shadowOf(vv).onErrorListener.onError(null, 1, 0)
        assertEquals(View.VISIBLE, player.findViewById<View>(R.id.file_cant_play).visibility)
        player.tap(R.id.play_button)
        // reopened, so it waits to be prepared again
        assertFalse(vv.isPlaying)
        // The same path is set again, not the next file in the list.
        assertEquals(File(root, "a.mp4").path, shadowOf(vv).videoPath)
        prepared(vv)
        // The notice hides only once the reopened file is prepared.
        assertEquals(View.GONE, player.findViewById<View>(R.id.file_cant_play).visibility)
    }

    @Test
    fun focusReturningResumesOnlyWhatTheFocusLossPaused() {
        val player = video(0, "a.mp4")
        val vv = player.findViewById<VideoView>(R.id.video_view)
        prepared(vv)
        // This is the listener the player registered with its last AudioFocusRequest, called
        // directly to act as another app taking and returning the focus.
        val focus = shadowOf(player.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        // A transient loss pauses, and the following gain resumes because that loss was what
        // paused it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertFalse(vv.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertTrue(vv.isPlaying)
        // paused by the user, it stays paused when another app takes the focus and gives it back
        player.tap(R.id.play_button)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(vv.isPlaying)
    }

    @Test
    fun deleteRemovesFileAndPlaysNext() {
        val player = video(0, "a.mp4", "b.mp4")
        prepared(player.findViewById(R.id.video_view))
        // Delete asks first; the positive button removes the file and loads the next entry of the
        // list in its place.
        player.tap(R.id.player_overlay_delete)
        latestDialog().tap(R.id.positiveButton)
        assertFalse(File(root, "a.mp4").exists())
        assertEquals("b", player.text(R.id.player_overlay_title))
        assertEquals(File(root, "b.mp4").path, shadowOf(player.findViewById<VideoView>(R.id.video_view)).videoPath)
        // With b as the only entry left, deleting it leaves nothing to play, and the player
        // finishes.
        player.tap(R.id.player_overlay_delete)
        latestDialog().tap(R.id.positiveButton)
        assertTrue(player.isFinishing)
    }

    @Test
    fun tapOnUsbVideoPlaysItAndDeleteGoesThroughSaf() {
        // n.txt is left out of the drive's video list, so b.mp4 sits at index 1, and the intent
        // marks the file as coming from USB.
        val (drive, intent) = tapInUsbList("b.mp4", VideoPlayerActivity::class.java, "a.mp4", "n.txt", "b.mp4")
        assertEquals(1, intent.getIntExtra("index", -1))
        assertEquals(From.Usb, intent.getSerializableExtra("from"))

        val player = Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup().get()
        val vv = player.findViewById<VideoView>(R.id.video_view)
        // The path is whatever the USB list stored for the entry, so it is compared with that
        // rather than with a File path.
        assertEquals(HSApplication.fileItems[1].filePath, shadowOf(vv).videoPath)
        assertEquals("b", player.text(R.id.player_overlay_title))
        prepared(vv)
        player.tap(R.id.player_overlay_delete)
        latestDialog().tap(R.id.positiveButton)
        // The delete goes through the drive's SAF grant; a.mp4, the one video left, plays next.
        assertFalse(File(drive, "b.mp4").exists())
        assertTrue(File(drive, "a.mp4").exists())
        assertEquals("a", player.text(R.id.player_overlay_title))
    }

    @Test
    fun moveFromOverlayMovesVideoToChosenFolderAndPlaysNext() {
        File(root, "dest").mkdirs()
        // the phone's storage has free space
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000)
        val player = video(0, "a.mp4", "b.mp4")
        player.tap(R.id.player_overlay_move)
        // Move starts the folder chooser for a result, and its intent is reused below to build the
        // chooser itself.
        val req = shadowOf(player).nextStartedActivityForResult
        assertEquals(TransActivity::class.java.name, req.intent.component!!.className)
        // the user opens "dest" in the folder chooser and confirms it
        val chooser = Robolectric.buildActivity(TransActivity::class.java, req.intent).setup().get()
        tapLocalRow(chooser.findViewById(R.id.recyclerView), "dest")
        val dest = File(root, "dest")
        // The chooser loads the opened folder on another thread, so the button is pressed only
        // once its fragment has dest as the current folder.
        until { chooser.supportFragmentManager.fragments.filterIsInstance<LocalFileFragment>().single().viewModel.currentFile.value == dest }
        chooser.tap(R.id.btn)
        assertTrue(chooser.isFinishing)
        // The chooser's result code goes back to the player with no data Intent, and the player
        // has moved on to b before the move is confirmed.
        shadowOf(player).receiveResult(req.intent, shadowOf(chooser).resultCode, null)
        idle()
        assertEquals("b", player.text(R.id.player_overlay_title))
        latestDialog().tap(R.id.moveConfirm)
        // The move runs off the main thread, so the test polls until the file has left root and
        // arrived in dest.
        until { File(dest, "a.mp4").exists() && !File(root, "a.mp4").exists() }
    }

    @Test
    fun seekBarAndSwipesSeekAndSetVolumeAndBrightness() {
        val player = video(0, "a.mp4")
        val vv = player.findViewById<VideoView>(R.id.video_view)
        prepared(vv, 100_000)
        idle(1000)
        val bar = player.findViewById<SeekBar>(R.id.player_overlay_seekbar)
        // 250 on the bar stands for a quarter of the 100 000 ms track, so the seek lands at 25 000
        // ms.
        bar.progress = 250
        // the user lets go of the thumb
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(25_000, vv.currentPosition)

        // This root is the player's layout, and it hides the class's root folder for the rest of
        // the test.
        val root = player.findViewById<View>(R.id.root_layout)
        val w = root.width.toFloat()
        val h = root.height.toFloat()
        val am = player.getSystemService(AudioManager::class.java)
        val before = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // An upward swipe near the right edge raises the music stream's volume.
        swipe(root, w * 0.9f, h * 0.8f, w * 0.9f, h * 0.2f)
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) > before)
        // A downward swipe near the left edge sets the window brightness itself; the default,
        // BRIGHTNESS_OVERRIDE_NONE, is -1 and would fail b >= 0.
        swipe(root, w * 0.1f, h * 0.2f, w * 0.1f, h * 0.8f)
        val b = player.window.attributes.screenBrightness
        assertTrue(b >= 0f && b < 0.5f)
        // A horizontal swipe to the right seeks forward from 25 000 ms.
        swipe(root, w * 0.2f, h * 0.5f, w * 0.8f, h * 0.5f)
        assertTrue(vv.currentPosition > 25_000)
    }

    @Test
    fun tapOnMusicPlaysListWithNextPreviousAndModes() {
        files("a.mp3", "b.mp3", "c.mp3", "x.txt")
        // x.txt is left out, so a.mp3 is at index 0 of the three tracks.
        val intent = tapInLocalList("a.mp3", AudioPlayerActivity::class.java)
        assertEquals(0, intent.getIntExtra("index", -1))
        val player = Robolectric.buildActivity(AudioPlayerActivity::class.java, intent).setup().get()
        val vv = player.findViewById<VideoView>(R.id.video_view)
        assertEquals("a", player.text(R.id.audio_name))
        prepared(vv)
        assertTrue(vv.isPlaying)
        // Previous from the first track wraps round to the last, c; next from c wraps back to a
        // and reopens its file.
        player.tap(R.id.pre)
        assertEquals("c", player.text(R.id.audio_name))
        player.tap(R.id.next)
        assertEquals("a", player.text(R.id.audio_name))
        assertEquals(File(root, "a.mp3").path, shadowOf(vv).videoPath)
        // end of track in order mode: next one
        shadowOf(vv).onCompletionListener.onCompletion(null)
        assertEquals("b", player.text(R.id.audio_name))

        val type = player.findViewById<ImageView>(R.id.audio_play_type)
        // Each tap moves the play mode on, from order to single to random and back to order, and
        // shows that mode's icon.
        player.tap(R.id.audio_play_type)
        assertEquals(R.mipmap.id_audio_single, shadowOf(type.drawable).createdFromResId)
        // In single mode, the finished track plays again.
        shadowOf(vv).onCompletionListener.onCompletion(null)
        assertEquals("b", player.text(R.id.audio_name))
        player.tap(R.id.audio_play_type)
        assertEquals(R.mipmap.id_audio_random, shadowOf(type.drawable).createdFromResId)
        player.tap(R.id.audio_play_type)
        assertEquals(R.mipmap.id_audio_order, shadowOf(type.drawable).createdFromResId)
        // a track that cannot be played is skipped
        shadowOf(vv).onErrorListener.onError(null, 1, 0)
        assertEquals("c", player.text(R.id.audio_name))
    }

    @Test
    fun playersWithNothingAtTheirIndexClose() {
        // an index past the end of the list
        assertTrue(video(1, "a.mp4").isFinishing)
        // after the process was recreated the shared list is empty
        HSApplication.fileItems.clear()
        // The music player is checked the same way, with index 1 in an empty list.
        val music = Robolectric.buildActivity(AudioPlayerActivity::class.java,
            Intent(app, AudioPlayerActivity::class.java).putExtra("index", 1).putExtra("from", From.Local)).setup().get()
        assertTrue(music.isFinishing)
    }
}
