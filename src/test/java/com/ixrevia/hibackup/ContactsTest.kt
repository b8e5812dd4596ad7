package com.ixrevia.hibackup

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.provider.ContactsContract.Data
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.backup.BackUpUtil
import com.ixrevia.hibackup.contact.ContactActivity
import com.ixrevia.hibackup.contact.ContactRecoverActivity
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.utils.DialogUtil
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.ToolUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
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

/** Host steps shared by the backup and contacts tests. */
abstract class BackupHostTest {
    protected val app get() = RuntimeEnvironment.getApplication()

    /** Resets the app statics the backup and contacts jobs use, and gives the device its shared storage. */
    @Before
    fun freshDevice() {
        SAFHelper.usbList = ArrayList()
        StorageHelper.TFCARD = ""
        // a fresh EventBus: activities of earlier tests stay registered on the old one
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        freshClicks()
        Device.storage()
    }

    /** Lets the next tap through the app's one-second double-tap guard. */
    protected fun freshClicks() = ToolUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)

    /** A drive the user granted earlier (a persisted tree grant), listed the way the app lists drives. */
    protected fun grantedDrive(uuid: String = "1A2B-3C4D"): File {
        val dir = Device.plugUsb(uuid)
        app.contentResolver.takePersistableUriPermission(Device.tree(uuid), Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        ShadowStatFs.registerStats(dir, 262_144, 131_072, 131_072)  // 1 GB, half free
        SAFHelper.usbList = SAFHelper.queryWithStorageManager(app).onEach { SAFHelper.initUsedSize(it) }
        return dir
    }

    protected fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun text(v: View?): String = (v as TextView).text.toString()
    protected fun rows(rv: RecyclerView, id: Int): List<String> = (0 until rv.childCount).map { text(rv.getChildAt(it).findViewById(id)) }
    protected fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()
    protected fun <T : View> Dialog.view(id: Int): T = findViewById(id)
    protected fun Activity.click(id: Int) { findViewById<View>(id).performClick(); shadowOf(Looper.getMainLooper()).idle() }

    /** The backup dialog, once the backup reports success (its button turns to "to_see"). */
    protected fun waitForBackup(): Dialog {
        val d = latestDialog()
        waitUntil("backup success") { text(d.view(R.id.cancel)) == app.getString(R.string.to_see) }
        return d
    }

    /** The device folder of this phone on the drive: <usb>/HiBackup/<MODEL(uuid5)>. */
    protected fun deviceFolder(usb: File) = File(usb, "HiBackup/" + BackUpUtil.getPhoneBackUpBaseRoot())
}

/** Records the app's EventBus messages. */
class BusLog {
    val got: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    @Subscribe fun on(msg: String) { got += msg }
}

@RunWith(RobolectricTestRunner::class)
class ContactsTest : BackupHostTest() {
    @Before
    fun installContacts() {
        ContactsFixture.install()
    }

    private fun contacts(): List<String> = app.contentResolver.query(Data.CONTENT_URI, null, Data.MIMETYPE + "=?",
        arrayOf(StructuredName.CONTENT_ITEM_TYPE), null)!!.use { c ->
        generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(StructuredName.GIVEN_NAME)) else null }.toList().sorted()
    }

    private fun phones(): List<String> = app.contentResolver.query(Phone.CONTENT_URI, null, null, null, null)!!.use { c ->
        generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(Phone.NUMBER)) + "/" + c.getInt(c.getColumnIndexOrThrow(Phone.TYPE)) else null }.toList().sorted()
    }

    private fun sevcf(usb: File, folder: String, name: String, body: String) =
        File(usb, "HiBackup/$folder/Contact").apply { mkdirs() }.resolve(name).writeText(body)

    private fun card(name: String, vararg lines: String) = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:$name\r\nN:$name;;;;\r\n" +
        lines.joinToString("") { "$it\r\n" } + "END:VCARD\r\n\n"

    private fun recoverScreen() = Robolectric.buildActivity(ContactRecoverActivity::class.java).setup().get()
        .also { shadowOf(Looper.getMainLooper()).idle() }

    /** Taps a row's recover, picks merge or cover and confirms; waits for the success dialog or the failure toast. */
    private fun restore(screen: ContactRecoverActivity, row: Int, cover: Boolean) {
        screen.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(row).findViewById<View>(R.id.recover).performClick()
        val choose = latestDialog()
        if (cover) choose.view<View>(R.id.type2).performClick()
        choose.view<View>(R.id.confirm).performClick()
        waitUntil("restore end") { screen.findViewById<View>(R.id.recovering).visibility == View.GONE }
    }

    @Test
    fun listShowsContactsSortedByPinyinWithHeadersAndCount() {
        for (n in listOf("张三", "bob", "Alice", "123")) ContactsFixture.add(n, "555")
        val screen = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        waitUntil("contacts loaded") { screen.findViewById<View>(R.id.rl_load).visibility == View.GONE }

        assertEquals(app.getString(R.string.contact_title, 4), text(screen.findViewById(R.id.title)))
        assertEquals(listOf("A", "Alice", "B", "bob", "Z", "张三", "#", "123"),
            rows(screen.findViewById(R.id.recycle_view), R.id.title))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.update_time).visibility)
    }

    @Test
    fun backupAsksForTheDriveThenWritesVcardsAndOpensRestore() {
        ContactsFixture.add("Alice", "5551234")
        ContactsFixture.add("Bob")
        val usb = Device.plugUsb()
        SAFHelper.usbList = SAFHelper.queryWithStorageManager(app)
        val screen = Robolectric.buildActivity(ContactActivity::class.java).setup().get()
        waitUntil("contacts loaded") { screen.findViewById<View>(R.id.rl_load).visibility == View.GONE }

        screen.click(R.id.backup)
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(888, pick.requestCode)
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Device.tree()).addFlags(3))
        val dialog = waitForBackup()

        val file = File(deviceFolder(usb), "Contact").listFiles()!!.single { it.name.endsWith(".sevcf") }
        assertTrue(file.name, Regex("""contact_\(2\)_\d{4}-\d\d-\d\d-\d\d-\d\d-\d\d\.sevcf""").matches(file.name))
        val vcf = file.readText()
        assertEquals(2, Regex("BEGIN:VCARD").findAll(vcf).count())
        assertTrue(vcf, vcf.contains("VERSION:3.0") && vcf.contains("FN:Alice") && vcf.contains("5551234") && vcf.contains("FN:Bob"))

        dialog.view<View>(R.id.cancel).performClick()
        assertEquals(ContactRecoverActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        Robolectric.buildActivity(ContactActivity::class.java).setup().get().let {
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(text(it.findViewById(R.id.update_time)).startsWith("Last backup: "))
        }
    }

    @Test
    fun mergeFromAnotherPhonesFolderSkipsOnlyPhonelessNamesThatExist() {
        val usb = grantedDrive()
        ContactsFixture.add("Alice", "111")
        ContactsFixture.add("Carol")
        sevcf(usb, BackUpUtil.getPhoneBackUpBaseRoot(), "contact_(1)_2024-01-02-03-04-05.sevcf", card("Zed", "TEL;TYPE=cell:999"))
        sevcf(usb, "Other(abcde)", "contact_(3)_2023-05-06-07-08-09.sevcf",
            card("Alice", "TEL;TYPE=cell:111") + card("Carol") + card("Dave", "EMAIL;TYPE=work:d@x.org"))
        val events = BusLog().also { EventBus.getDefault().register(it) }
        try {
            val screen = recoverScreen()
            val list = screen.findViewById<RecyclerView>(R.id.recyclerView)
            assertEquals(listOf("1"), rows(list, R.id.num))
            screen.click(R.id.cur_contact)
            val folders = latestDialog().view<RecyclerView>(R.id.recyclerView)
            val other = app.getString(R.string.contact_of, "Other(abcde)")
            folders.getChildAt(rows(folders, R.id.title).indexOf(other)).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(other, text(screen.findViewById(R.id.cur_contact)))
            assertEquals(listOf("3"), rows(list, R.id.num))

            restore(screen, 0, cover = false)
            assertEquals(app.getString(R.string.recover_contact_suc), text(DialogUtil.dialog.findViewById(R.id.title)))
            assertEquals(listOf("Alice", "Alice", "Carol", "Dave"), contacts())
            waitUntil("RECOVER_CONTACT") { "RECOVER_CONTACT" in events.got }
        } finally {
            EventBus.getDefault().unregister(events)
        }
    }

    @Test
    fun coverReplacesAllContactsWithTheFileAndKeepsTypes() {
        val usb = grantedDrive()
        ContactsFixture.add("Old", "000")
        ContactsFixture.add("Carol")
        sevcf(usb, BackUpUtil.getPhoneBackUpBaseRoot(), "contact_(2)_2024-01-02-03-04-05.sevcf",
            card("Ann", "TEL;TYPE=work:222", "TEL;TYPE=home:333", "EMAIL;TYPE=home:a@x.org") + card("Carol"))
        val screen = recoverScreen()
        restore(screen, 0, cover = true)

        assertEquals(listOf("Ann", "Carol"), contacts())
        assertEquals(listOf("222/" + Phone.TYPE_WORK, "333/" + Phone.TYPE_HOME), phones())
        app.contentResolver.query(Email.CONTENT_URI, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst()); assertEquals("a@x.org", it.getString(it.getColumnIndexOrThrow(Email.ADDRESS)))
            assertEquals(Email.TYPE_HOME, it.getInt(it.getColumnIndexOrThrow(Email.TYPE)))
        }
    }

    @Test
    fun coverOfAnUnreadableFileKeepsThePhonesContacts() {
        val usb = grantedDrive()
        ContactsFixture.add("Old", "000")
        sevcf(usb, BackUpUtil.getPhoneBackUpBaseRoot(), "contact_(1)_2024-01-02-03-04-05.sevcf", "not a vcard\n")
        restore(recoverScreen(), 0, cover = true)
        assertEquals(app.getString(R.string.recover_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Old"), contacts())
    }

    @Test
    fun emptyRestoreScreenBacksUpAndThenListsTheNewFile() {
        grantedDrive()
        ContactsFixture.add("Alice", "5551234")
        val screen = recoverScreen()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.empty).visibility)

        screen.click(R.id.go_to_back_up)
        waitForBackup()
        assertEquals(View.GONE, screen.findViewById<View>(R.id.go_to_back_up).visibility)
        assertEquals(listOf("1"), rows(screen.findViewById(R.id.recyclerView), R.id.num))
    }
}
