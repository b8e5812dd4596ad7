/*
 * Robolectric tests that drive the USB page of MainActivity through its rows, action bar and
 * dialogs, then check the outcome on the drive's folder with java.io. Each test plugs a drive
 * through drive(), which also registers its free space with ShadowStatFs. It writes the starting
 * files, opens the page and waits until the page lists them before acting. Transfers run off the
 * main thread, so waitToast and until poll the main looper for the result toast and for
 * TransDialogUtil.dialog to clear. Phone-side folders are temporary directories, and
 * phone-to-drive work is started by filling SAFOpBoard and calling TransDialogUtil.easyDoTask.
 */
package com.ixrevia.hibackup

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.localfile.TransActivity
import com.ixrevia.hibackup.saf.From
import com.ixrevia.hibackup.saf.Op
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.saf.To
import com.ixrevia.hibackup.saf.TransDialogUtil
import com.ixrevia.hibackup.saf.UsbFileFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

/** File operations on the USB page through SAF: new folder, rename, delete, copy/move, clashes, space. */
@RunWith(RobolectricTestRunner::class)
class SafOpsTest : AppTest() {
    /**
     * Tapping the first row's more button puts the page into selection with that row selected.
     * Each further name is then added by a row tap, with the looper run between taps. The header
     * must then read the selected string with the count, so three names give selected(3).
     */
    private fun select(main: MainActivity, first: String, vararg more: String) {
        Usb.row(main, first).findViewById<View>(R.id.ivMoreOperate).performClick()
        more.forEach { idle(); Usb.tapRow(main, it) }
        idle()
        assertEquals(main.getString(R.string.selected) + "(" + (1 + more.size) + ")", Usb.text(main, R.id.selectcount))
    }

    /** Types [name] into the open name dialog and confirms. */
    private fun answerName(name: String) {
        val d = Usb.dialogWith(R.id.edit)
        d.findViewById<EditText>(R.id.edit).setText(name)
        d.tap(R.id.positiveButton)
    }

    /**
     * Confirms whichever dialog currently holds a positive button.
     */
    private fun confirm() = Usb.dialogWith(R.id.positiveButton).tap(R.id.positiveButton)

    private fun waitToast(id: Int) {
        val want = app.getString(id)
        // Waits both for the expected toast and for the progress dialog to close; on timeout, the
        // message names the last toast seen.
        until({ "toast '$want', last '${Usb.toast()}'" }) { Usb.toast() == want && TransDialogUtil.dialog == null }
    }

    /**
     * A temporary folder outside the drive stands for a folder on the phone.
     */
    private fun phoneDir(): File = Files.createTempDirectory("phone").toFile()

    /** Selects [names] on the page and copies them to the phone folder [dir] through the chooser. */
    private fun copyToPhone(main: MainActivity, dir: File, vararg names: String) {
        // names must hold at least one entry: the first opens the selection, and the rest are
        // tapped into it.
        select(main, names[0], *names.drop(1).toTypedArray())
        Usb.view<View>(main, R.id.tv_copy).performClick()
        Usb.chooseLocalTarget(main, dir)
    }

    /** As the phone page's upload and move buttons do: [op] on the phone's [file] into the folder the USB page shows. */
    private fun fromPhone(main: MainActivity, file: File, op: Op = Op.Add) {
        // The op, direction and file list are all set on the board before easyDoTask, which
        // carries out the transfer they describe.
        SAFOpBoard.op = op
        SAFOpBoard.from = From.Local
        SAFOpBoard.to = To.Usb
        SAFOpBoard.opLocalFiles = listOf(LocalFileItem().apply { this.file = file })
        TransDialogUtil.easyDoTask(main)
    }

    @Test
    fun newFolderFromTheMenuTileIsCreatedAndOpened() {
        val drive = drive()
        File(drive, "b.txt").writeText("b")
        val main = Usb.open()
        Usb.waitRows(main, "b.txt")

        Usb.menuButton(main).performClick()
        // The name dialog follows the menu tile.
        Usb.tile(main, R.string.create_new_folder).performClick()
        answerName("Docs")
        // The folder is created on the drive, and the page opens it; being empty, it shows the
        // no-data tip.
        assertTrue(File(drive, "Docs").isDirectory)
        until({ "opened Docs" }) { Usb.text(main, R.id.tvTitle) == "Docs" && Usb.view<View>(main, R.id.load_data_tips_layout).isShown }
        // Back returns to the root, which now lists Docs as well.
        main.onBackPressed()
        Usb.waitRows(main, "Docs", "b.txt")

        // The header's button asks the same; a name starting with a dot is refused.
        Usb.view<View>(main, R.id.llFolder).performClick()
        answerName(".cache")
        // The refusal comes as the rename_no_point toast.
        assertEquals(main.getString(R.string.rename_no_point), Usb.toast())
        assertFalse(File(drive, ".cache").exists())
    }

    @Test
    fun renameFolderKeepsItOpenable() {
        val drive = drive()
        File(drive, "Alpha").mkdir()
        File(drive, "Alpha/in.txt").writeText("x")
        File(drive, "zeta").mkdir()
        val main = Usb.open()
        Usb.waitRows(main, "Alpha", "zeta")

        select(main, "Alpha")
        Usb.view<View>(main, R.id.tv_rename).performClick()
        // The rename dialog opens filled with the current name.
        assertEquals("Alpha", Usb.dialogWith(R.id.edit).findViewById<EditText>(R.id.edit).text.toString())
        answerName("Beta")
        assertEquals(main.getString(R.string.rename_success), Usb.toast())
        // The folder's content moves with it under the new name.
        assertTrue(File(drive, "Beta/in.txt").exists())
        assertFalse(File(drive, "Alpha").exists())
        Usb.waitRows(main, "Beta", "zeta")

        // The renamed folder still opens, and when it is copied the chooser does not offer it as a target.
        Usb.tapRow(main, "Beta")
        Usb.waitRows(main, "in.txt")
        main.onBackPressed()
        Usb.waitRows(main, "Beta", "zeta")
        select(main, "Beta")
        Usb.view<View>(main, R.id.tv_copy).performClick()
        // The chooser is built from the intent the copy button started for a result, and it lists
        // only zeta.
        val trans = Usb.chooser(shadowOf(main).nextStartedActivityForResult.intent)
        Usb.waitRows(trans, "zeta")
    }

    @Test
    fun deleteBySwipeAndBySelection() {
        val drive = drive()
        listOf("a.txt", "b.txt", "c.txt").forEach { File(drive, it).writeText(it) }
        File(drive, "dir").mkdir()
        File(drive, "dir/inner.txt").writeText("i")
        val main = Usb.open()
        Usb.waitRows(main, "dir", "a.txt", "b.txt", "c.txt")

        // The row's own delete button removes one file after the confirm dialog.
        Usb.row(main, "a.txt").findViewById<View>(R.id.delete_item).performClick()
        confirm()
        waitToast(R.string.delete_suc)
        Usb.waitRows(main, "dir", "b.txt", "c.txt")
        assertFalse(File(drive, "a.txt").exists())

        // Selecting the folder together with c.txt deletes the folder with its content, leaving
        // only b.txt on the drive.
        select(main, "dir", "c.txt")
        Usb.view<View>(main, R.id.tv_del).performClick()
        confirm()
        waitToast(R.string.delete_suc)
        Usb.waitRows(main, "b.txt")
        assertEquals(listOf("b.txt"), drive.list()!!.toList())
    }

    @Test
    fun copyOnTheDriveThroughTheChooser() {
        val drive = drive()
        File(drive, "a.txt").writeText("hello")
        File(drive, "dest").mkdir()
        val main = Usb.open()
        Usb.waitRows(main, "dest", "a.txt")

        select(main, "a.txt")
        Usb.view<View>(main, R.id.tv_copy).performClick()
        // chooseUsbTarget returns copy_to with the selected count, which is (1) for one file.
        assertEquals(main.getString(R.string.copy_to) + "(1)", Usb.chooseUsbTarget(main, "dest"))
        waitToast(R.string.copy_suc)
        // A copy leaves the source in place, and dest gets only the copied file.
        assertEquals("hello", File(drive, "dest/a.txt").readText())
        assertEquals("hello", File(drive, "a.txt").readText())
        assertEquals(listOf("a.txt"), File(drive, "dest").list()!!.toList())
    }

    @Test
    fun moveOnTheDriveReplacesBothClashesWhenToldOnce() {
        val drive = drive()
        File(drive, "a.txt").writeText("new a")
        File(drive, "b.txt").writeText("new b")
        File(drive, "dest").mkdir()
        File(drive, "dest/a.txt").writeText("old a")
        File(drive, "dest/b.txt").writeText("old b")
        val main = Usb.open()
        Usb.waitRows(main, "dest", "a.txt", "b.txt")

        select(main, "a.txt", "b.txt")
        Usb.view<View>(main, R.id.tv_move).performClick()
        Usb.chooseUsbTarget(main, "dest")
        // The move asks for confirmation first; the clash dialog then names the first clashing
        // file, a.txt.
        Usb.dialogWith(R.id.moveConfirm).tap(R.id.moveConfirm)
        val same = Usb.dialogWith(R.id.actionSame)
        assertEquals("a.txt", same.findViewById<TextView>(R.id.name1).text.toString())
        assertEquals(main.getString(R.string.file_moving), same.findViewById<TextView>(R.id.tag2).text.toString())
        // Ticking actionSame before action1 applies the answer to the second clash too, and
        // action1 replaces, as the new contents show.
        same.findViewById<View>(R.id.actionSame).performClick()
        same.findViewById<View>(R.id.action1).performClick()
        waitToast(R.string.move_suc)
        // Only one clash dialog was ever shown, though two names clashed.
        assertEquals(1, ShadowDialog.getShownDialogs().distinct().count { it.findViewById<View>(R.id.actionSame) != null })
        assertEquals("new a", File(drive, "dest/a.txt").readText())
        assertEquals("new b", File(drive, "dest/b.txt").readText())
        // The sources are gone from the root after the move.
        assertEquals(listOf("dest"), drive.list()!!.toList())
        Usb.waitRows(main, "dest")
    }

    @Test
    fun copyToThePhoneKeepsBothOrSkipsPerClash() {
        val drive = drive()
        File(drive, "a.txt").writeText("new a")
        File(drive, "b.txt").writeText("new b")
        val phone = phoneDir()
        File(phone, "a.txt").writeText("old a")
        File(phone, "b.txt").writeText("old b")
        val main = Usb.open()
        Usb.waitRows(main, "a.txt", "b.txt")

        copyToPhone(main, phone, "a.txt", "b.txt")
        val first = Usb.dialogWith(R.id.actionSame)
        assertEquals(main.getString(R.string.file_copying), first.findViewById<TextView>(R.id.tag2).text.toString())
        // action2 keeps both, so the copy is written as a(1).txt next to the old a.txt.
        first.findViewById<View>(R.id.action2).performClick()
        // The second clash comes as a new dialog instance, hence the identity check.
        until({ "second clash" }) { Usb.dialogWith(R.id.actionSame) !== first }
        // action0 skips b.txt, so the phone keeps the old b.
        Usb.dialogWith(R.id.actionSame).findViewById<View>(R.id.action0).performClick()
        waitToast(R.string.copy_suc)
        assertEquals(mapOf("a.txt" to "old a", "a(1).txt" to "new a", "b.txt" to "old b"),
            phone.listFiles()!!.associate { it.name to it.readText() })
    }

    @Test
    fun phoneFilesAddedAndMovedToTheShownFolder() {
        val drive = drive()
        File(drive, "dest").mkdir()
        val phone = phoneDir()
        File(phone, "photo.txt").writeText("p")
        File(phone, "note.txt").writeText("n")
        val main = Usb.open()
        Usb.waitRows(main, "dest")
        Usb.tapRow(main, "dest")
        // The page must show dest before the add, since the add goes into the folder the page
        // shows.
        until({ "dest opened" }) { Usb.text(main, R.id.tvTitle) == "dest" }

        fromPhone(main, File(phone, "photo.txt"))
        waitToast(R.string.add_suc)
        // the progress dialog may already be gone again: look among all that were shown
        val progress = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.progressTitle) != null }
        // Its title is the adding string, and the phone's photo stays, because an add copies.
        assertEquals(main.getString(R.string.adding), progress.findViewById<TextView>(R.id.progressTitle).text.toString())
        assertEquals("p", File(drive, "dest/photo.txt").readText())
        assertTrue(File(phone, "photo.txt").exists())
        // The list is pulled to refresh before the new file shows.
        Usb.pull(main)
        Usb.waitRows(main, "photo.txt")

        // A move from the phone (chooser answered with this folder) takes the file off the phone.
        fromPhone(main, File(phone, "note.txt"), Op.Move)
        // A move from the phone also asks to be confirmed.
        Usb.dialogWith(R.id.moveConfirm).tap(R.id.moveConfirm)
        waitToast(R.string.move_suc)
        assertEquals("n", File(drive, "dest/note.txt").readText())
        assertFalse(File(phone, "note.txt").exists())
    }

    @Test
    fun uploadTargetPickerStartsAtTheShownFolderAndReturnsTheChosenOne() {
        val drive = drive()
        File(drive, "dest/sub").mkdirs()
        val main = Usb.open()
        Usb.waitRows(main, "dest")
        Usb.tapRow(main, "dest")
        Usb.waitRows(main, "sub")

        // The chooser is started with the upload type directly, and it opens at dest, the folder
        // the page shows, not at the drive's root.
        val trans = Robolectric.buildActivity(TransActivity::class.java, Intent().putExtra("type", UsbFileFragment.TYPE_UP_CHOOSE_PATH)).setup().get()
        Usb.waitRows(trans, "sub")
        assertEquals("dest", Usb.text(trans, R.id.tvTitle))
        Usb.tapRow(trans, "sub")
        // In this mode, its button reads select_ok.
        until({ "sub opened" }) { Usb.text(trans, R.id.tvTitle) == "sub" }
        assertEquals(main.getString(R.string.select_ok), Usb.text(trans, R.id.btn))
        Usb.view<View>(trans, R.id.btn).performClick()
        // Confirming returns RESULT_OK and leaves the choice in SAFOpBoard.usbTargetPath.
        assertEquals(Activity.RESULT_OK, shadowOf(trans).resultCode)
        // The tree URI's last segment ends with a colon followed by the path inside the drive;
        // that part, resolved against the drive folder, must be dest/sub.
        assertEquals(File(drive, "dest/sub").absolutePath, File(drive, SAFOpBoard.usbTargetPath!!.uri.lastPathSegment!!.substringAfter(':')).absolutePath)
    }

    @Test
    fun notEnoughRoomOnTheDriveRefusesTheCopy() {
        // For 5 MB free, drive() registers 2 560 blocks, 1 280 of them free and available.
        val drive = drive(freeMb = 5)
        val phone = phoneDir()
        File(phone, "photo.txt").writeText("p")
        val main = Usb.open()
        until({ "root shown" }) { Usb.view<View>(main, R.id.load_data_tips_layout).isShown }

        // Even a one-byte file is refused with this little room, through an error dialog titled
        // files_add_fail for one file.
        fromPhone(main, File(phone, "photo.txt"))
        val err = Usb.dialogWith(R.id.errorTitle)
        assertEquals(main.getString(R.string.files_add_fail, 1), err.findViewById<TextView>(R.id.errorTitle).text.toString())
        assertEquals(main.getString(R.string.usb_space_not_enough), err.findViewById<TextView>(R.id.msg).text.toString())
        // Nothing was written, and the board is no longer running.
        assertEquals(0, drive.list()!!.size)
        assertFalse(SAFOpBoard.isRunning)
    }

    @Test
    fun contactsFilesCopiedToThePhoneOfferTheMerge() {
        val drive = drive()
        // Both files hold the same vCard text under the .sevcf extension, and copying them to the
        // phone brings up the merge prompt.
        for (n in listOf("a.sevcf", "b.sevcf")) File(drive, n).writeText("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann\r\nTEL:123\r\nEND:VCARD\r\n")
        val phone = phoneDir()
        val main = Usb.open()
        Usb.waitRows(main, "a.sevcf", "b.sevcf")

        copyToPhone(main, phone, "a.sevcf", "b.sevcf")
        // The first is merged (its progress dialog shows, then closes); the second is skipped.
        val prompt = Usb.dialogWith(R.id.negativeButton)
        assertEquals(main.getString(R.string.detect_vcf), prompt.findViewById<TextView>(R.id.title).text.toString())
        assertEquals(main.getString(R.string.vcf_merge), prompt.findViewById<TextView>(R.id.positiveButton).text.toString())
        // Merging the first shows a progress dialog, which has closed by the time the second
        // prompt appears.
        prompt.findViewById<View>(R.id.positiveButton).performClick()
        until({ "second prompt" }) { Usb.dialogWith(R.id.negativeButton) !== prompt }
        assertTrue(ShadowDialog.getShownDialogs().any { it.findViewById<View>(R.id.recovering_tv) != null && !it.isShowing })
        // The negative button on the second prompt skips the merge only, and both files are still
        // copied.
        Usb.dialogWith(R.id.negativeButton).findViewById<View>(R.id.negativeButton).performClick()
        waitToast(R.string.copy_suc)
        assertEquals(setOf("a.sevcf", "b.sevcf"), phone.list()!!.toSet())
    }
}
