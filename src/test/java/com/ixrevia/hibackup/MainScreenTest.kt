/*
 * Drives MainActivity and the screens it opens, each built under Robolectric from the intent the
 * previous screen started. Storage space, contacts, permissions, app ops and a USB drive are set
 * through shadows and fixtures before the screen is created, because the screen reads them when it
 * is created. Launches are checked by reading nextStartedActivity. The drawer's animation is
 * driven by drawing frames, and web page failures by calling the WebViewClient directly. View
 * mode, passed as the mode extra, sends each protected entry to the consent dialog instead of
 * opening it.
 */
package com.ixrevia.hibackup

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.provider.Settings
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.SeekBar
import androidx.core.view.GravityCompat
import com.bumptech.glide.Glide
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.UI.MainFragment
import com.ixrevia.hibackup.activity.AboutUsActivity
import com.ixrevia.hibackup.activity.FeedbackActivity
import com.ixrevia.hibackup.activity.HSPrivacySettingActivity
import com.ixrevia.hibackup.activity.HSWebViewActivity
import com.ixrevia.hibackup.activity.SystemRightManageActivity
import com.ixrevia.hibackup.contact.ContactActivity
import com.ixrevia.hibackup.localfile.LocalMusicAndDocListActivity
import com.ixrevia.hibackup.localfile.localImage.LocalImageAlbumActivity
import com.ixrevia.hibackup.localfile.localVideo.LocalVideoListActivity
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.utils.SharedPreferencesUtil
import com.ixrevia.hibackup.utils.ToolUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The main screen: home tab, USB tab switching and grant, drawer entries and the pages they open. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest : AppTest() {
    /**
     * The mode extra is added only when one is given. With none, the screen opens in Normal mode.
     */
    private fun main(mode: MainActivity.Mode? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).apply { mode?.let { putExtra("mode", it) } })
            .setup().get().also { idle(100) }

    /**
     * Fails unless the last started activity is [cls], then builds that activity from the same
     * intent.
     */
    private fun <T : Activity> open(from: Activity, cls: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    private fun grant(vararg p: String) = shadowOf(app).grantPermissions(*p)
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity

    /** The display's part: draws the screen frame by frame, which drives view animations such as the drawer's. */
    private fun frames(a: Activity, ms: Long) {
        val root = a.window.decorView
        val canvas = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        repeat((ms / 16).toInt()) { root.draw(canvas); idle(16) }
    }

    @Test
    fun homeShowsSpaceAndContactCountAndBackOnceWarns() {
        // Registers 1000 blocks, 250 free and 250 available, so three quarters of the space count
        // as used.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 250, 250)
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        ContactsFixture.install()
        listOf("Ann", "Bob", "Cy").forEach { ContactsFixture.add(it, "555") }
        val main = main()

        // The total in bytes is the block count times the shadow's block size.
        val total = 1000f * ShadowStatFs.BLOCK_SIZE
        // The label reads used/total, each formatted by ToolUtils.formatSize.
        assertEquals(ToolUtils.formatSize(app, total * 3 / 4) + "/" + ToolUtils.formatSize(app, total), main.text(R.id.tv_mb_space))
        // 750 of 1000 blocks gives a progress of 75.
        assertEquals(75, main.findViewById<SeekBar>(R.id.sb_mb_space).progress)
        assertEquals(app.getString(R.string.no_usb), main.text(R.id.usb_name))
        assertEquals(app.getString(R.string.insert_usb), main.text(R.id.tv_usb_space))
        assertEquals(View.GONE, main.findViewById<View>(R.id.btn_backup).visibility)
        // The contact count is filled in later, so the test waits for it to appear.
        until { main.text(R.id.tv_con_size).isNotEmpty() }
        assertEquals("3" + app.getString(R.string.contact_count), main.text(R.id.tv_con_size))

        // The first back only warns, with a toast, and the screen stays open.
        main.onBackPressed()
        assertEquals(app.getString(R.string.exit_app_tip), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
    }

    @Test
    fun categoryRowsOpenTheirScreensAfterThePermission() {
        val main = main()
        // without storage permission: the rationale panel and the system request, then the screen
        main.tap(R.id.rl_picture)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.rl_permission_msg).visibility)
        assertEquals(app.getString(R.string.save_permission_tips), main.text(R.id.tv_permission_title))
        val request = shadowOf(main).lastRequestedPermission
        // Write is requested before read, and both in one request.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        grant(*request.requestedPermissions)
        // The permission result is delivered by hand, with both entries granted. The rationale
        // panel hides and the picture screen starts.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        idle()
        assertEquals(View.GONE, main.findViewById<View>(R.id.rl_permission_msg).visibility)
        assertEquals(LocalImageAlbumActivity::class.java.name, started(main).component!!.className)

        // Contacts need their own permission before the contacts row opens its screen.
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        ContactsFixture.install()
        val rows = listOf(R.id.rl_picture to LocalImageAlbumActivity::class.java, R.id.rl_video to LocalVideoListActivity::class.java,
            R.id.rl_audio to LocalMusicAndDocListActivity::class.java, R.id.rl_docment to LocalMusicAndDocListActivity::class.java,
            R.id.rl_contract to ContactActivity::class.java)
        // Audio and documents open the same screen and are told apart by the index extra: 3 for
        // audio, 4 for documents.
        val index = mapOf(R.id.rl_audio to 3, R.id.rl_docment to 4)
        for ((row, screen) in rows) {
            main.tap(row)
            val intent = started(main)
            assertEquals(screen.name, intent.component!!.className)
            index[row]?.let { assertEquals(it, intent.getIntExtra("index", 0)) }
        }
    }

    @Test
    fun usbTabWithoutDriveSwitchesAndWithDriveAsksForTheGrantFirst() {
        val bare = main()
        // The tap is followed by 300 ms of looper time so the tab page can switch.
        bare.tap(R.id.index_usb, 300)
        assertTrue(bare.findViewById<View>(R.id.index_usb).isSelected)
        assertTrue(bare.supportFragmentManager.fragments.single { it.isVisible } is UsbFileFragment)
        // With no drive, the USB page shows the attach tip and hides its header.
        until("no-drive state") { Usb.view<View>(bare, R.id.load_data_tips_layout).isShown }
        assertEquals(app.getString(R.string.attach_usb), Usb.text(bare, R.id.tv_load_tip))
        assertFalse(Usb.view<View>(bare, R.id.header).isShown)
        bare.tap(R.id.index_main)
        assertTrue(bare.supportFragmentManager.fragments.single { it.isVisible } is MainFragment)
        // Two seconds on the home tab without a drive bring up the OTG tip. It is closed so it
        // does not lie under the next dialogs.
        idle(2000)
        latestDialog().tap(R.id.negativeButton)  // the OTG tip, closed

        Device.plugUsb("1A2B-3C4D")
        val main = main()
        // Counts the dialogs shown so far, to prove that no OTG tip is added while a drive is in.
        val shown = ShadowDialog.getShownDialogs().size
        idle(2000)  // the OTG tip is not shown while a drive is in
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
        main.tap(R.id.index_usb, 300)
        // With a drive in but no grant yet, the tab stays unselected and a dialog asks for the
        // grant.
        assertFalse(main.findViewById<View>(R.id.index_usb).isSelected)
        val ask = latestDialog()
        assertEquals(app.getString(R.string.usb_permission), ask.text(R.id.title))
        assertEquals(app.getString(R.string.go_permission), ask.text(R.id.positiveButton))
        ask.tap(R.id.positiveButton)
        assertEquals(888, grantInPicker(main))
        assertTrue(main.findViewById<View>(R.id.index_usb).isSelected)
        assertTrue(main.supportFragmentManager.fragments.single { it.isVisible } is UsbFileFragment)
        // The granted tree URI is saved in preferences under the drive's id.
        assertEquals(Device.tree().toString(), SharedPreferencesUtil.getParam(main, "1A2B-3C4D", ""))
        assertNotNull(SAFHelper.usbList[0].rootUri)

        // once granted, the USB card of the home tab switches without asking
        main.tap(R.id.index_main)
        // Counts the dialogs again: a granted drive must switch tabs without adding one.
        val dialogs = ShadowDialog.getShownDialogs().size
        main.tap(R.id.ll_usb)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        assertTrue(main.findViewById<View>(R.id.index_usb).isSelected)
    }

    @Test
    fun otgTipShowsUntilNoRemind() {
        main()
        idle(2000)
        val tip = latestDialog()
        assertTrue(tip.isShowing)
        assertEquals(app.getString(R.string.otg_tips), tip.text(R.id.message))
        tip.tap(R.id.positiveButton)  // no_remind
        // Choosing not to be reminded stores NEED_SHOW_OTG_DIALOG = false.
        assertFalse(SharedPreferencesUtil.getParam(app, "NEED_SHOW_OTG_DIALOG", true) as Boolean)
        main()
        idle(2000)
        // The latest dialog is still the earlier tip, so a new main screen shows none.
        assertEquals(tip, latestDialog())
    }

    @Test
    fun drawerClearsCacheAndOpensFeedbackAboutAndPrivacy() {
        val main = main()
        // Glide's photo cache is where the drawer measures the cache size.
        val cacheDir = Glide.getPhotoCacheDir(main)!!
        File(cacheDir, "thumb.0").writeBytes(ByteArray(2048))
        main.tap(R.id.iv_more)
        // The drawer opens through an animation, which only runs while frames are drawn.
        frames(main, 1000)
        assertTrue(main.mDrawerLayout.isDrawerOpen(GravityCompat.START))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.tv_cache).visibility)
        // The 2048-byte file is the whole cache, shown as formatSize(2048).
        assertEquals(ToolUtils.formatSize(app, 2048f), main.text(R.id.tv_cache))

        main.tap(R.id.clear_cache)
        val confirm = latestDialog()
        assertEquals(app.getString(R.string.ensure_clear_cahe), confirm.text(R.id.message))
        confirm.tap(R.id.positiveButton)
        // The toast and the hidden size label come straight away. The files themselves are removed
        // later, hence the wait below.
        assertEquals(app.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_cache).visibility)
        until { cacheDir.walk().none { it.isFile } }

        main.tap(R.id.feedback)
        assertEquals(FeedbackActivity::class.java.name, started(main).component!!.className)
        main.tap(R.id.about_us)
        assertEquals(AboutUsActivity::class.java.name, started(main).component!!.className)
        main.tap(R.id.privacy)
        // Fails unless the privacy settings screen was the last one started.
        val privacy = open(main, HSPrivacySettingActivity::class.java)

        privacy.tap(R.id.tv_privacy_policy)
        val web = open(privacy, HSWebViewActivity::class.java)
        assertEquals(app.getString(R.string.privacy_policy), web.text(R.id.top_bar_title))
        // The web view loads the privacy policy URL, and the title comes from the intent.
        assertEquals(HSWebViewActivity.PRIVACY_POLICY, shadowOf(web.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        privacy.tap(R.id.tv_permission_manage)
        assertEquals(SystemRightManageActivity::class.java.name, started(privacy).component!!.className)
    }

    @Test
    fun recreatedMainScreenKeepsOnePageOfEachTab() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle(100)
        screen.get().tap(R.id.index_usb, 300)
        screen.recreate()  // rotation: the fragment manager brings back both tab pages
        idle(100)
        val fragments = screen.get().supportFragmentManager.fragments
        // Recreation keeps one MainFragment, and the home page is the visible one even though the
        // USB tab was open before.
        assertEquals(1, fragments.filterIsInstance<MainFragment>().size)
        assertTrue(fragments.single { it.isVisible } is MainFragment)
    }

    @Test
    fun webPageThatFailsToLoadShowsTheFailView() {
        val web = Robolectric.buildActivity(HSWebViewActivity::class.java).setup().get()
        val page = web.findViewById<WebView>(R.id.webview)
        // The client is the one the activity set on the web view, so calling it runs the
        // activity's own handling.
        val client = shadowOf(page).webViewClient
        val url = HSWebViewActivity.PRIVACY_POLICY
        // what the WebView reports for a page it cannot reach: started, the main frame's error, then its error page finished
        client.onPageStarted(page, url, null)
        // The failing request is for the main frame; the activity's fail view is checked after
        // onPageFinished.
        client.onReceivedError(page, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })
        client.onPageFinished(page, url)
        // After the main frame's error, the page is hidden and the fail view is shown.
        assertEquals(View.GONE, page.visibility)
        assertEquals(View.VISIBLE, web.findViewById<View>(R.id.rlFail).visibility)
    }

    @Test
    fun viewModeShowsTheProtocolForPrivacyUsbAndRows() {
        val main = main(MainActivity.Mode.ViewMode)
        for (id in listOf(R.id.privacy, R.id.index_usb, R.id.rl_picture, R.id.ll_phone)) {
            // Dismisses the previous protocol dialog so latestDialog picks up the new one. On the
            // first pass there may be no dialog at all.
            ShadowDialog.getLatestDialog()?.dismiss()
            main.tap(id, 300)
            val protocol = latestDialog()
            assertTrue(protocol.isShowing)
            assertEquals(app.getString(R.string.warm_prompt), protocol.text(R.id.title))
            // Each entry shows the protocol and starts no activity.
            assertEquals(null, started(main))
        }
        // The USB tab stays unselected in view mode.
        assertFalse(main.findViewById<View>(R.id.index_usb).isSelected)
    }

    @Test
    fun aboutUsShowsVersionAndOpensItsPages() {
        val about = Robolectric.buildActivity(AboutUsActivity::class.java).setup().get()
        // The label is the version prefix followed by BuildConfig.VERSION_NAME.
        assertEquals(app.getString(R.string.app_version) + BuildConfig.VERSION_NAME, about.text(R.id.tvAppVersion))
        val pages = mapOf(R.id.tv_icp to (HSWebViewActivity.ICP to R.string.icp_title),
            R.id.rlProtocol to (HSWebViewActivity.USER_PROTOCOL to R.string.user_protocol),
            R.id.rlPolicy to (HSWebViewActivity.PRIVACY_POLICY to R.string.privacy_policy),
            R.id.rlThirdInfo to (HSWebViewActivity.THIRD_INFO to R.string.third_info))
        // Each row opens HSWebViewActivity with its own url and title extras.
        for ((row, page) in pages) {
            about.tap(row)
            val intent = started(about)
            assertEquals(HSWebViewActivity::class.java.name, intent.component!!.className)
            assertEquals(page.first, intent.getStringExtra("url"))
            assertEquals(app.getString(page.second), intent.getStringExtra("title"))
        }
        about.tap(R.id.rlKefuPhone)
        val dial = started(about)
        // The phone row opens the dialer with a tel: URI and does not place a call.
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel", dial.data!!.scheme)
        about.tap(R.id.top_bar_left)
        assertTrue(about.isFinishing)
    }

    @Test
    fun permissionManagementAsksOrOpensSettings() {
        // MODE_ERRORED on the all-files access op means the permission is not held when the screen
        // reads it.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val rights = Robolectric.buildActivity(SystemRightManageActivity::class.java).setup().get()
        val goSetting = app.getString(R.string.go_setting)
        val opened = app.getString(R.string.setting_opened)
        // Storage, all-files access and contacts all start on the go-to-settings label.
        assertEquals(listOf(goSetting, goSetting, goSetting), listOf(R.id.tv_storage, R.id.tv_file_access, R.id.tv_contacts).map { rights.text(it) })

        // storage: rationale and request; a denial sends the user to the app's settings page
        rights.tap(R.id.ll_storage)
        assertEquals(View.VISIBLE, rights.findViewById<View>(R.id.rl_permission_msg).visibility)
        assertEquals(app.getString(R.string.save_permission_tips), rights.text(R.id.tv_msg1))
        val request = shadowOf(rights).lastRequestedPermission
        // Both requested permissions come back denied.
        rights.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { PackageManager.PERMISSION_DENIED })
        assertEquals(View.GONE, rights.findViewById<View>(R.id.rl_permission_msg).visibility)
        assertEquals(goSetting, rights.text(R.id.tv_storage))
        val settings = started(rights)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // A denial opens the app's own details page, addressed by a package: URI.
        assertEquals("package:" + app.packageName, settings.dataString)

        // all-files access: the system page, then the label follows what the user chose there
        rights.tap(R.id.ll_file_access)
        val allFiles = shadowOf(rights).nextStartedActivityForResult
        // All-files access is asked on the system page, opened for a result.
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, allFiles.intent.action)
        // The op is set to allowed before the result arrives, so the screen sees the new state
        // when it checks again.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        // Even a cancelled result updates the label. The label follows the app op, not the result
        // code.
        shadowOf(rights).receiveResult(allFiles.intent, Activity.RESULT_CANCELED, null)
        assertEquals(opened, rights.text(R.id.tv_file_access))

        // contacts already held: a tap opens the settings page to take it back
        grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        // A new screen reads the contacts permission at creation and shows it as already on.
        Robolectric.buildActivity(SystemRightManageActivity::class.java).setup().get().let {
            assertEquals(opened, it.text(R.id.tv_contacts))
            it.tap(R.id.ll_contacts)
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(it).action)
        }
    }
}
