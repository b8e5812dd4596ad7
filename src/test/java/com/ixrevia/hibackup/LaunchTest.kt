/*
 * Covers the welcome screen's consent flow and what each choice leads to. Agreeing stores
 * showedProtocol, sets HSApplication.isInitSDK and opens the main screen in Normal mode about a
 * second later. Declining stores nothing and opens it at once in ViewMode. In ViewMode the banner
 * can show the consent again, and agreeing there restarts MainActivity in a new, cleared task. A
 * later start never shows a new dialog; the stored choice alone decides the mode.
 */
package com.ixrevia.hibackup

import android.app.Dialog
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.UI.MainFragment
import com.ixrevia.hibackup.activity.HSWelcomeActivity
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.utils.SP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: the consent dialog on first start, agree or decline, and later starts. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest : AppTest() {
    /**
     * Builds and resumes a new welcome screen, then idles so its first dialog, if any, is showing.
     */
    private fun start(): HSWelcomeActivity = Robolectric.buildActivity(HSWelcomeActivity::class.java).setup().get().also { idle() }

    /**
     * Checks the dialog's title and button labels. The tests use it for both the first-start
     * dialog and the one shown again from view mode.
     */
    private fun assertConsent(dialog: Dialog) {
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.warm_prompt), dialog.text(R.id.title))
        assertEquals(app.getString(R.string.agree), dialog.text(R.id.positiveButton))
        assertEquals(app.getString(R.string.not_agree_exit), dialog.text(R.id.negativeButton))
    }

    /**
     * The extra 100 ms of looper time lets the main screen's posted setup run.
     */
    private fun main(intent: Intent): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle(100) }

    @Test
    fun firstStartAgreeOpensHomeThenLaterStartGoesStraightToMain() {
        val welcome = start()
        val consent = latestDialog()
        assertConsent(consent)
        // the protocol text carries its two links: service protocol, then privacy policy
        val text = consent.findViewById<TextView>(R.id.message).text as Spanned
        // The spans are checked in text order: service protocol, then privacy policy.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        assertEquals(listOf(R.string.service_protocol, R.string.privacy_policy_1).map { app.getString(it) },
            links.map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
        // Each link starts an activity whose data URL ends with its page's file name.
        links[0].onClick(consent.findViewById(R.id.message))
        assertTrue(shadowOf(welcome).nextStartedActivity.dataString!!.endsWith("servicePolicy.html"))
        links[1].onClick(consent.findViewById(R.id.message))
        assertTrue(shadowOf(welcome).nextStartedActivity.dataString!!.endsWith("privacyPolicy.html"))

        consent.tap(R.id.positiveButton)
        assertFalse(consent.isShowing)
        // Agreeing stores showedProtocol = true and sets HSApplication.isInitSDK.
        assertTrue(SP.get("showedProtocol", false))
        assertTrue(HSApplication.isInitSDK)
        // Nothing has started 900 ms after agreeing.
        idle(900)
        assertNull(shadowOf(welcome).nextStartedActivity)
        // After 100 ms more, about 1000 ms in total, the main screen has started.
        idle(100)
        val toMain = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component!!.className)
        assertTrue(welcome.isFinishing)

        val main = main(toMain)
        // MainActivity.curMode is read from a static after creation.
        assertEquals(MainActivity.Mode.Normal, MainActivity.curMode)
        assertEquals(View.GONE, main.findViewById<View>(R.id.viewMode).visibility)
        assertTrue(main.findViewById<View>(R.id.index_main).isSelected)
        val home = main.supportFragmentManager.findFragmentById(R.id.container)
        assertTrue(home is MainFragment && home.isVisible)
        // Every row of the home page is shown in Normal mode.
        for (row in listOf(R.id.rl_picture, R.id.rl_video, R.id.rl_audio, R.id.rl_docment, R.id.rl_contract, R.id.ll_phone, R.id.sb_mb_space))
            assertTrue(main.findViewById<View>(row).isShown)

        // a later start asks nothing and opens the main screen after one second
        val again = start()
        // No new dialog: the latest dialog is still the one from the first start.
        assertSame(consent, latestDialog())
        idle(1000)
        val next = shadowOf(again).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Normal mode is the absence of the mode extra, not an explicit Normal value.
        assertNull(next.getSerializableExtra("mode"))
    }

    @Test
    fun declineGivesViewModeWhoseBannerAsksAgain() {
        val welcome = start()
        val consent = latestDialog()
        // Declining finishes the welcome screen and opens the main screen immediately, with no
        // delay.
        consent.tap(R.id.negativeButton)
        // Nothing is stored on decline, yet the next start below still skips the dialog.
        assertFalse(SP.get("showedProtocol", false))
        assertFalse(HSApplication.isInitSDK)
        assertTrue(welcome.isFinishing)
        val toMain = shadowOf(welcome).nextStartedActivity
        // View mode travels as a serializable extra named "mode".
        assertEquals(MainActivity.Mode.ViewMode, toMain.getSerializableExtra("mode"))

        // a later start remembers the decline: view mode without asking
        val again = start()
        assertSame(consent, latestDialog())
        assertEquals(MainActivity.Mode.ViewMode, shadowOf(again).nextStartedActivity.getSerializableExtra("mode"))

        val main = main(toMain)
        assertEquals(MainActivity.Mode.ViewMode, MainActivity.curMode)
        // The viewMode banner is shown only in view mode.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.viewMode).visibility)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is MainFragment)

        // The banner's agree button shows the consent dialog again, as a new dialog.
        main.tap(R.id.agree_permission)
        val asked = latestDialog()
        assertNotSame(consent, asked)
        assertConsent(asked)
        asked.tap(R.id.positiveButton)
        assertTrue(SP.get("showedProtocol", false))
        assertTrue(HSApplication.isInitSDK)
        val restart = shadowOf(main).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The restart must carry exactly these two flags. Clearing the task keeps the view-mode
        // screen from staying beneath the new one.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        // The restarted screen has no mode extra, so it opens in Normal mode.
        assertNull(restart.getSerializableExtra("mode"))
    }
}
