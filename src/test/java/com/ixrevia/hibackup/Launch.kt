/*
 * Renders the first-run path to PNG files under target/screens: the welcome screen with its
 * consent dialog, then the home screen reached after agreeing. Each activity is built from the
 * intent the previous one started. The main looper is advanced by fixed amounts so the delayed
 * transitions happen. Drawing uses native graphics at a 360x800 dp screen, so each PNG shows the
 * laid-out views at that size.
 */
package com.ixrevia.hibackup

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.activity.HSWelcomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * The start: does the host's part of launching the app from the launcher under Robolectric
 * (Application, then the launcher activity, then each activity it starts), taps what a first-time
 * user taps and writes a PNG of each screen into target/screens/. Run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class Launch {
    @Test
    fun start() {
        Device.storage()
        // setup() creates, starts and resumes the welcome activity. The idle after it lets the
        // consent dialog show.
        val welcome = Robolectric.buildActivity(HSWelcomeActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val consent = ShadowDialog.getLatestDialog()
        shot(welcome, consent, "1-consent")
        consent.findViewById<View>(R.id.positiveButton).performClick()
        // A second of looper time lets the delayed start of the main screen happen before
        // nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // The main screen is built from the intent the welcome screen started, so it gets the same
        // extras.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        shot(main, null, "2-home")
    }

    private fun shot(activity: Activity, dialog: Dialog?, name: String) {
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size. A zero width or height would make
        // createBitmap throw.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        root.draw(canvas)
        // A dialog has its own window and is not part of the activity's decor view, so it is drawn
        // on top separately.
        dialog?.window?.decorView?.let { d ->
            canvas.drawColor(Color.argb(100, 0, 0, 0))
            canvas.save()
            // Centres the dialog. For example, a 1080-pixel root and a 900-pixel dialog give an x
            // offset of 90.
            canvas.translate((root.width - d.width) / 2f, (root.height - d.height) / 2f)
            d.draw(canvas)
            // restore() undoes the translate after the dialog has been drawn.
            canvas.restore()
        }
        File("target/screens").mkdirs()
        // PNG is lossless, so the quality value of 100 has no effect. The directory is created
        // just before writing.
        FileOutputStream(File("target/screens/$name.png")).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
