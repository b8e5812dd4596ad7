/*
 * Runs the app's backup flow under Robolectric and checks the result on the file system. Before
 * each test, media() installs the media store and contacts fixtures and grants the storage and
 * contacts permissions. Each test lists or plugs a drive, writes files through the media(path,
 * ...) helper, and starts a backup from a screen. It then checks the files under the drive's
 * device folder, the record kept on phone storage, and the dialogs, toasts and screens that
 * follow.
 */
package com.ixrevia.hibackup

import android.Manifest
import android.app.AppOpsManager
import android.content.Intent
import android.os.Process
import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.localfile.LocalMusicAndDocListActivity
import com.ixrevia.hibackup.localfile.localImage.LocalImageAlbumActivity
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.saf.UsbFileFragment
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.ToolUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.RandomAccessFile

/** Backing up to a USB drive: from the document list and the home screen, spaces, drives, cancel and the error branches. */
@RunWith(RobolectricTestRunner::class)
class BackupTest : AppTest() {
    /**
     * Phone storage root from the fixture. media(path, ...) writes here by default, and backup
     * records are read from its .hibackup folder.
     */
    private lateinit var phone: File

    /**
     * Runs before each test; it shares its name with the file helper below but takes no arguments.
     */
    @Before
    fun media() {
        phone = MediaStoreFixture.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        ContactsFixture.install()
    }

    /** A file on [root] that the media scanner has indexed. */
    private fun media(path: String, body: String, root: File = phone, at: Long = System.currentTimeMillis()) =
        File(root, path).apply { parentFile!!.mkdirs(); writeText(body); setLastModified(at) }.also { MediaStoreFixture.add(it) }

    /**
     * Index 4 is the extra that PopMenu's document tile sends (position 2 + 2), so this opens the
     * document list.
     */
    private fun docScreen() = Robolectric.buildActivity(LocalMusicAndDocListActivity::class.java,
        Intent(app, LocalMusicAndDocListActivity::class.java).putExtra("index", 4)).setup().get().also { idle() }

    /**
     * A sorted set makes comparisons independent of listing order. list() returns null, and !!
     * then fails, when dir is not a directory.
     */
    private fun names(dir: File) = dir.list()!!.toSortedSet()

    @Test
    fun docListBackupCopiesNewFilesAndNextTimeOnlyNewerOnes() {
        val usb = listedDrive()
        media("Documents/a.pdf", "A")
        media("Documents/b.txt", "B")
        val bus = BusLog()
        docScreen().tap(R.id.btn_all_backup)
        waitForBackup()
        assertTrue("BACK_UP_SUC" in bus.got)
        val doc = File(deviceFolder(usb), "Doc")
        // The type folder holds a .configDoc marker next to the copied files.
        assertEquals(sortedSetOf(".configDoc", "a.pdf", "b.txt"), names(doc))
        assertEquals("B", File(doc, "b.txt").readText())
        assertTrue(File(usb, "HiBackup/.configHiBackup").exists() && File(deviceFolder(usb), ".config" + deviceFolder(usb).name).exists())
        // The record is kept on phone storage under the drive's id; 1A2B-3C4D is the id the last
        // test removes after a default listedDrive().
        val record = JSONObject(File(phone, ".hibackup/.backup/1A2B-3C4D/Doc/.backup.txt").readText())
        assertEquals("b.txt", record.getString("lastFileName"))

        // the next run copies only what is newer than the marker: a.pdf, deleted from the drive, stays away
        File(doc, "a.pdf").delete()
        // Dated a minute ahead, so it is newer than the record. The older a.pdf stays off the
        // drive even though it was deleted there.
        media("Documents/c.pdf", "C", at = System.currentTimeMillis() + 60_000)
        freshClicks()
        val again = docScreen()
        assertTrue(again.text(R.id.tv_backup_time).startsWith("Last backup: "))
        again.tap(R.id.btn_all_backup)
        val dialog = waitForBackup()
        assertEquals(sortedSetOf(".configDoc", "b.txt", "c.pdf"), names(doc))

        // "to see" opens the type folder on the USB tab
        dialog.tap(R.id.cancel)
        // Cancel leads to the copied folder: the USB page's target becomes Doc and the list screen
        // finishes.
        assertEquals(doc.name, UsbFileFragment.target!!.name)
        assertTrue(again.isFinishing)
    }

    @Test
    fun homeBackupOfAllTypesFillsTypeFoldersAndOpensTheDeviceFolder() {
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        val usb = Device.plugUsb()
        media("DCIM/Camera/p.jpg", "P")
        media("Movies/v.mp4", "V")
        media("Music/s.mp3", "S")
        media("Documents/d.pdf", "D")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(100)
        // grant the drive on the way the app asks for it
        main.tap(R.id.ll_usb)
        latestDialog().tap(R.id.positiveButton)
        grantInPicker(main)
        main.tap(R.id.index_main)

        // Selects every type, contacts included.
        for (id in listOf(R.id.iv_img_select, R.id.iv_video_select, R.id.iv_audio_select, R.id.iv_doc_select, R.id.iv_contract_select))
            main.findViewById<CheckBox>(id).isChecked = true
        main.tap(R.id.btn_backup)
        val dialog = waitForBackup()   // completes although the phone has no contacts

        val dev = deviceFolder(usb)
        // One folder per type, next to the device folder's own .config file.
        assertEquals(sortedSetOf(".config" + dev.name, "Audio", "Contact", "Doc", "Image", "Video"), names(dev))
        // Images and videos keep their album folder (Camera, Movies); audio and documents are
        // copied flat.
        assertTrue(File(dev, "Image/Camera/p.jpg").exists() && File(dev, "Video/Movies/v.mp4").exists())
        assertTrue(File(dev, "Audio/s.mp3").exists() && File(dev, "Doc/d.pdf").exists())
        // With no contacts, the Contact folder gets only its marker.
        assertEquals(sortedSetOf(".configContact"), names(File(dev, "Contact")))

        dialog.tap(R.id.cancel)
        // After cancel the USB tab is selected, and its visible page shows the device folder.
        assertTrue(main.findViewById<View>(R.id.index_usb).isSelected)
        val usbPage = main.supportFragmentManager.fragments.single { it.isVisible } as UsbFileFragment
        assertEquals(dev.name, usbPage.viewModel.currentFile.value!!.name)
    }

    /**
     * Deselecting both spaces disables the start button. With only the card chosen, the card's
     * file lands under SDCard(<card name>)/Doc, and the phone's Doc folder gets only its marker.
     */
    @Test
    fun withATfCardOnlyTheChosenSpaceIsBackedUp() = withTfCard { tf ->
        val usb = listedDrive()
        media("Documents/p.pdf", "P")
        media("Documents/t.pdf", "T", root = tf)
        docScreen().tap(R.id.btn_all_backup)
        val spaces = latestDialog()
        val start = spaces.findViewById<View>(R.id.start_backup)
        spaces.tap(R.id.phone)
        spaces.tap(R.id.tf_card)
        assertFalse(start.isEnabled)
        spaces.tap(R.id.tf_card)
        assertTrue(start.isEnabled)
        start.performClick()
        waitForBackup()

        val dev = deviceFolder(usb)
        assertEquals(sortedSetOf(".configDoc", "t.pdf"), names(File(dev, "SDCard(${tf.name})/Doc")))
        assertEquals(sortedSetOf(".configDoc"), names(File(dev, "Doc")))
        // The card's record sits next to the phone's, in a folder named SDCard(<card name>)
        // followed by the drive id.
        assertTrue(File(phone, ".hibackup/.backup/SDCard(${tf.name})1A2B-3C4D/Doc/.backup.txt").readText().contains("t.pdf"))
    }

    @Test
    fun bothSpacesOnADriveWhoseBackupFolderCannotBeMadeShowNotRecognized() = withTfCard {
        val usb = listedDrive()
        File(usb, "HiBackup").apply { deleteRecursively(); writeText("") }   // a file where the backup folder goes
        media("Documents/p.pdf", "P")
        docScreen().tap(R.id.btn_all_backup)
        latestDialog().tap(R.id.start_backup)
        assertEquals(app.getString(R.string.usb_not_recognize), ShadowToast.getTextOfLatestToast())
        // The count of 1 checks that no second message follows the first.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    /** Runs [block] with a TF card folder beside the phone's storage, as the card the app recorded. */
    private fun withTfCard(block: (File) -> Unit) {
        val tf = File(phone.parentFile, "sd" + phone.name).apply { mkdirs() }
        try {
            StorageHelper.TFCARD = tf.absolutePath
            block(tf)
        } finally {
            tf.deleteRecursively()
        }
    }

    @Test
    fun anImageWhoseFolderCannotBeMadeStillEndsTheBackup() {
        val usb = listedDrive()
        media("DCIM/Camera/p.jpg", "P")
        File(deviceFolder(usb), "Image").apply { parentFile!!.mkdirs(); writeText("") }   // a file where the Image folder goes
        Robolectric.buildActivity(LocalImageAlbumActivity::class.java).setup().get().tap(R.id.btn_all_backup)
        // No assertion follows: the test passes as long as waitForBackup() returns.
        waitForBackup()
    }

    @Test
    fun withTwoDrivesTheHomeCardSumsBothAndTheChosenOneGetsTheBackup() {
        val first = listedDrive("1A2B-3C4D")
        val second = listedDrive("5E6F-7A8B")
        ShadowStatFs.registerStats(second, 8192, 8192, 8192)   // nothing used yet on the second drive
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The expected label shows 512 MiB used, over a total that adds 1 GiB for the first drive
        // and the second drive's 8192 blocks.
        val used = 512f * 1024 * 1024
        assertEquals(ToolUtils.formatSize(app, used) + "/" + ToolUtils.formatSize(app, 2 * used + 8192f * ShadowStatFs.BLOCK_SIZE),
            home.text(R.id.tv_usb_space))
        media("Documents/a.pdf", "A")
        docScreen().tap(R.id.btn_all_backup)
        val pick = latestDialog()
        // The drive picker lists both drives. Choosing the second sends the backup there, and the
        // first gets no HiBackup folder.
        pick.findViewById<RecyclerView>(R.id.recyclerView).rowWith(R.id.tv_space_name, "USB 5E6F-7A8B").tap()
        pick.tap(R.id.positiveButton)
        waitForBackup()
        assertTrue(File(deviceFolder(second), "Doc/a.pdf").exists())
        assertFalse(File(first, "HiBackup").exists())
    }

    @Test
    fun cancelStopsTheBackupAndReleasesTheScreenLock() {
        val usb = listedDrive()
        media("Documents/a.pdf", "A")
        docScreen().findViewById<View>(R.id.btn_all_backup).performClick()
        val progress = latestDialog()
        // The wake lock is held while the backup runs, and the end of the test checks that
        // cancelling releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        progress.findViewById<View>(R.id.cancel).performClick()  // before the main looper runs the backup's next step
        assertEquals(app.getString(R.string.cancel_back_up), DialogUtil.confirmDialog.text(R.id.message))
        DialogUtil.confirmDialog.tap(R.id.positiveButton, 1000)

        assertFalse(progress.isShowing)
        // Cancelling before the first copy step leaves nothing on the drive.
        assertFalse(File(deviceFolder(usb), "Doc/a.pdf").exists())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun notEnoughSpaceOffersToCleanTheDrive() {
        val usb = listedDrive(freeMb = 2)   // 2 MB free: below the 11 MB to copy, above it less the 10 MB reserve
        // setLength makes an 11,000,000-byte file without writing its contents.
        // MediaStoreFixture.add then indexes it directly, since the helper only writes text.
        RandomAccessFile(File(phone, "Documents/big.pdf").apply { parentFile!!.mkdirs() }, "rw").use { it.setLength(11_000_000) }
        MediaStoreFixture.add(File(phone, "Documents/big.pdf"))
        val list = docScreen()
        list.tap(R.id.btn_all_backup)
        until("space warning") { DialogUtil.confirmDialog?.isShowing == true }

        val ask = DialogUtil.confirmDialog
        assertEquals(app.getString(R.string.usb_space_not_enough), ask.text(R.id.message))
        assertEquals(app.getString(R.string.to_clean), ask.text(R.id.positiveButton))
        ask.tap(R.id.positiveButton)
        // The clean button opens the USB page at the first listed drive's root and finishes the
        // list screen, with nothing copied.
        assertEquals(SAFHelper.usbList[0].rootUri!!.uri, UsbFileFragment.target!!.uri)
        assertTrue(list.isFinishing)
        assertFalse(File(deviceFolder(usb), "Doc/big.pdf").exists())
    }

    @Test
    fun aDriveThatCannotBeWrittenShowsNotRecognized() {
        listedDrive()
        UsbDrives.roots.remove("1A2B-3C4D")   // pulled out after it was listed
        media("Documents/a.pdf", "A")
        docScreen().tap(R.id.btn_all_backup)
        // Writing to the removed root ends in the not-recognized toast, with no dialog left
        // showing.
        assertEquals(app.getString(R.string.usb_not_recognize), ShadowToast.getTextOfLatestToast())
        assertFalse(latestDialog().isShowing)
    }
}
