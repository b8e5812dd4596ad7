/*
 * Robolectric tests for the contacts list, the backup and the restore screens, run against the
 * in-memory contacts provider from ContactsFixture. Each test seeds contacts with
 * ContactsFixture.add, plants .sevcf files in a drive folder where needed, drives the screens by
 * taps, and then reads the provider back through contacts() and phones(). Both helpers sort their
 * results, so insertion order never matters and duplicates stay visible.
 */
package com.ixrevia.hibackup

import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.backup.BackUpUtil
import com.ixrevia.hibackup.contact.ContactActivity
import com.ixrevia.hibackup.contact.ContactRecoverActivity
import com.ixrevia.hibackup.utils.DialogUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContactsTest : AppTest() {
    @Before
    fun installContacts() {
        // Each install builds a new provider whose onCreate opens a fresh in-memory database, so
        // every test starts with no contacts.
        ContactsFixture.install()
    }

    /**
     * Data.CONTENT_URI maps to the fixture's view_data with no mimetype filter, so the selection
     * alone keeps only name rows. It returns their GIVEN_NAME column, and one name appears once
     * per matching row.
     */
    private fun contacts(): List<String> = app.contentResolver.query(Data.CONTENT_URI, null, Data.MIMETYPE + "=?",
        arrayOf(StructuredName.CONTENT_ITEM_TYPE), null)!!.use { c ->
        generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(StructuredName.GIVEN_NAME)) else null }.toList().sorted()
    }

    /**
     * Phone.CONTENT_URI maps to data/phones, which the fixture limits to the phone mimetype. Each
     * entry is "number/type", so a work number 222 reads "222/" plus Phone.TYPE_WORK.
     */
    private fun phones(): List<String> = app.contentResolver.query(Phone.CONTENT_URI, null, null, null, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(Phone.NUMBER)) + "/" + c.getInt(c.getColumnIndexOrThrow(Phone.TYPE)) else null }.toList().sorted()
    }

    /**
     * Writes the file to <drive>/HiBackup/<folder>/Contact/<name>, creating the folders first.
     */
    private fun sevcf(usb: File, folder: String, name: String, body: String) =
        File(usb, "HiBackup/$folder/Contact").apply { mkdirs() }.resolve(name).writeText(body)

    /**
     * Builds a minimal vCard 3.0 with CRLF line ends and puts the name in both FN and the first N
     * component; cards can be concatenated into one file.
     */
    private fun card(name: String, vararg lines: String) = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:$name\r\nN:$name;;;;\r\n" +
        lines.joinToString("") { "$it\r\n" } + "END:VCARD\r\n\n"

    private fun recoverScreen() = Robolectric.buildActivity(ContactRecoverActivity::class.java).setup().get().also { idle() }

    /** Taps a row's recover, picks merge or cover and confirms; waits for the success dialog or the failure toast. */
    private fun restore(screen: ContactRecoverActivity, row: Int, cover: Boolean) {
        screen.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(row).findViewById<View>(R.id.recover).performClick()
        val choose = latestDialog()
        // Without this tap the merge choice stands.
        if (cover) choose.tap(R.id.type2)
        choose.tap(R.id.confirm)
        // The recovering view going GONE marks the end of the restore, whether it succeeded or
        // failed.
        until("restore end") { screen.findViewById<View>(R.id.recovering).visibility == View.GONE }
    }

    @Test
    fun listShowsContactsSortedByPinyinWithHeadersAndCount() {
        // The five names cover a Chinese name, lower and upper case Latin names, a name starting
        // with a digit and a blank name, each with a phone.
        for (n in listOf("张三", "bob", "Alice", "123", " ")) ContactsFixture.add(n, "555")
        val screen = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        until("contacts loaded") { screen.findViewById<View>(R.id.rl_load).visibility == View.GONE }

        // The count includes the blank name.
        assertEquals(app.getString(R.string.contact_title, 5), screen.text(R.id.title))
        // Letter groups A, B and Z (张 falls under Z) come first with their headers, then "#" holds
        // the names that do not start with a letter.
        assertEquals(listOf("A", "Alice", "B", "bob", "Z", "张三", "#", " ", "123"), screen.findViewById<RecyclerView>(R.id.recycle_view).texts(R.id.title))
        // The last backup line stays hidden before any backup.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.update_time).visibility)
    }

    @Test
    fun backupAsksForTheDriveThenWritesVcardsAndOpensRestore() {
        ContactsFixture.add("Alice", "5551234")
        ContactsFixture.add("Bob")
        // The drive is not granted yet, so tapping backup has to open the folder picker first.
        val usb = listedDrive(granted = false)
        val screen = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        until("contacts loaded") { screen.findViewById<View>(R.id.rl_load).visibility == View.GONE }

        screen.tap(R.id.backup)
        assertEquals(888, grantInPicker(screen))
        val dialog = waitForBackup()

        val file = File(deviceFolder(usb), "Contact").listFiles()!!.single { it.name.endsWith(".sevcf") }
        // The "(2)" in the name matches the two contacts, and a timestamp follows it.
        assertTrue(file.name, Regex("""contact_\(2\)_\d{4}-\d\d-\d\d-\d\d-\d\d-\d\d\.sevcf""").matches(file.name))
        val vcf = file.readText()
        // Bob has no phone but still gets a card.
        assertEquals(2, Regex("BEGIN:VCARD").findAll(vcf).count())
        assertTrue(vcf, vcf.contains("VERSION:3.0") && vcf.contains("FN:Alice") && vcf.contains("5551234") && vcf.contains("FN:Bob"))

        dialog.tap(R.id.cancel)
        // Cancelling the success dialog opens the restore screen.
        assertEquals(ContactRecoverActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        Robolectric.buildActivity(ContactActivity::class.java).setup().get().let {
            idle()
            // A fresh list screen now finds the backup and shows its time.
            assertTrue(it.text(R.id.update_time).startsWith("Last backup: "))
        }
    }

    @Test
    fun aContactFileThatCannotBeCreatedEndsTheBackupAsFailed() {
        val usb = listedDrive()
        ContactsFixture.add("Alice", "5551234")
        // A plain file takes the path where the Contact folder would go, so that folder cannot be
        // created.
        File(deviceFolder(usb), "Contact").apply { parentFile!!.mkdirs(); writeText("") }  // a file where the Contact folder goes
        val screen = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        until("contacts loaded") { screen.findViewById<View>(R.id.rl_load).visibility == View.GONE }

        screen.tap(R.id.backup)
        val dialog = latestDialog()
        until("backup end") { !dialog.isShowing }
        assertEquals(app.getString(R.string.usb_not_recognize), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun lastBackupLineShowsOnReturnAfterAFirstBackup() {
        listedDrive()
        ContactsFixture.add("Alice", "5551234")
        val page = Robolectric.buildActivity(ContactActivity::class.java).setup()
        val line = page.get().findViewById<View>(R.id.update_time)
        until("contacts loaded") { page.get().findViewById<View>(R.id.rl_load).visibility == View.GONE }
        assertEquals(View.GONE, line.visibility)

        page.get().tap(R.id.backup)
        waitForBackup().tap(R.id.cancel)
        page.pause().stop().restart().start().resume()  // back from the restore screen it opened
        // The same view is checked after the restart, so the screen must refresh the line when it
        // resumes.
        assertEquals(View.VISIBLE, line.visibility)
    }

    @Test
    fun mergeFromAnotherPhonesFolderSkipsOnlyPhonelessNamesThatExist() {
        val usb = listedDrive()
        ContactsFixture.add("Alice", "111")
        ContactsFixture.add("Carol")
        // The phone's own folder holds one file, with Zed, which must not be restored after
        // switching folders.
        sevcf(usb, BackUpUtil.getPhoneBackUpBaseRoot(), "contact_(1)_2024-01-02-03-04-05.sevcf", card("Zed", "TEL;TYPE=cell:999"))
        sevcf(usb, "Other(abcde)", "contact_(3)_2023-05-06-07-08-09.sevcf",
            card("Alice", "TEL;TYPE=cell:111") + card("Carol") + card("Dave", "EMAIL;TYPE=work:d@x.org"))
        val events = BusLog()
        val screen = recoverScreen()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // The list starts on the phone's own folder, whose file holds one contact.
        assertEquals(listOf("1"), list.texts(R.id.num))
        screen.tap(R.id.cur_contact)
        val other = app.getString(R.string.contact_of, "Other(abcde)")
        // Picking the other phone's folder in the dialog switches the list to that folder's file.
        latestDialog().findViewById<RecyclerView>(R.id.recyclerView).rowWith(R.id.title, other).tap()
        assertEquals(other, screen.text(R.id.cur_contact))
        assertEquals(listOf("3"), list.texts(R.id.num))

        restore(screen, 0, cover = false)
        assertEquals(app.getString(R.string.recover_contact_suc), DialogUtil.dialog.text(R.id.title))
        // Alice exists but has a phone, so she is added again. Carol exists without a phone, so
        // she is skipped. Dave is new and is added.
        assertEquals(listOf("Alice", "Alice", "Carol", "Dave"), contacts())
        until("RECOVER_CONTACT") { "RECOVER_CONTACT" in events.got }
    }

    @Test
    fun coverReplacesAllContactsWithTheFileAndKeepsTypes() {
        val usb = listedDrive()
        ContactsFixture.add("Old", "000")
        ContactsFixture.add("Carol")
        sevcf(usb, BackUpUtil.getPhoneBackUpBaseRoot(), "contact_(2)_2024-01-02-03-04-05.sevcf",
            card("Ann", "TEL;TYPE=work:222", "TEL;TYPE=home:333", "EMAIL;TYPE=home:a@x.org") + card("Carol"))
        val screen = recoverScreen()
        restore(screen, 0, cover = true)

        // Cover removes Old and the existing Carol and keeps only the file's two contacts.
        assertEquals(listOf("Ann", "Carol"), contacts())
        // The vCard TYPE values work and home come back as the matching Phone type constants.
        assertEquals(listOf("222/" + Phone.TYPE_WORK, "333/" + Phone.TYPE_HOME), phones())
        app.contentResolver.query(Email.CONTENT_URI, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst()); assertEquals("a@x.org", it.getString(it.getColumnIndexOrThrow(Email.ADDRESS)))
            assertEquals(Email.TYPE_HOME, it.getInt(it.getColumnIndexOrThrow(Email.TYPE)))
        }
    }

    @Test
    fun coverOfAnUnreadableFileKeepsThePhonesContacts() {
        val usb = listedDrive()
        ContactsFixture.add("Old", "000")
        sevcf(usb, BackUpUtil.getPhoneBackUpBaseRoot(), "contact_(1)_2024-01-02-03-04-05.sevcf", "not a vcard\n")
        restore(recoverScreen(), 0, cover = true)
        assertEquals(app.getString(R.string.recover_failed), ShadowToast.getTextOfLatestToast())
        // The failed cover left the existing contact in place.
        assertEquals(listOf("Old"), contacts())
    }

    @Test
    fun emptyRestoreScreenBacksUpAndThenListsTheNewFile() {
        listedDrive()
        ContactsFixture.add("Alice", "5551234")
        val screen = recoverScreen()
        // With no backup files, the empty view and its backup button show.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty).visibility)

        screen.tap(R.id.go_to_back_up)
        waitForBackup()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.go_to_back_up).visibility)
        // After the backup, the new file is listed with its one contact.
        assertEquals(listOf("1"), screen.findViewById<RecyclerView>(R.id.recyclerView).texts(R.id.num))
    }
}
