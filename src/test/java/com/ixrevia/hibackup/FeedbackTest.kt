/*
 * Drives the feedback form under Robolectric against a FeedbackServer on port 8080, which writes
 * what it receives under a temporary folder. Each test builds the form with form(), fills it by
 * typing into EditTexts and clicking RecyclerView cells, then checks toasts, dialogs and the files
 * the server left in folder/feedback and folder/files. The server and folder are fields, so each
 * test instance gets its own. tearDown stops the server and deletes the folder, so no stored file
 * carries over. The submit test also recomputes both access tokens as lowercase hex MD5 strings
 * and compares them with what the server kept.
 */
package com.ixrevia.hibackup

import android.Manifest
import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.activity.FeedbackActivity
import com.ixrevia.hibackup.activity.LocalSelectImgActivity
import com.ixrevia.hibackup.feedback.FeedbackPictureManager
import feedback.FeedbackServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Properties
import java.util.zip.ZipInputStream

/**
 * Feedback: the form's rules, and the submit that sends the zip then the feedback record to the
 * feedback server (server_base_url, this machine's port 8080), here the stand-in server of stubs/server
 * keeping what it gets in [folder].
 */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest : AppTest() {
    /**
     * JUnit builds a new instance for each test method, so every test starts with a new, empty
     * temporary directory.
     */
    private val folder: File = Files.createTempDirectory("feedback-server").toFile()
    /**
     * Started in the field initializer, so the server is already listening before setUp runs. Port
     * 8080 must be free, which depends on tearDown having stopped the previous test's server.
     */
    private val server = FeedbackServer.start(8080, folder)

    @Before
    fun setUp() {
        // Granted on the shadow application before each test, so the storage permission checks
        // made by the screens under test pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        // Stopped with no delay, and before the folder it writes into is deleted.
        server.stop(0)
        folder.deleteRecursively()
    }

    /**
     * setup() takes the activity through create, start and resume. The idle afterwards lets posted
     * work settle before any view is read.
     */
    private fun form(): ActivityController<FeedbackActivity> = Robolectric.buildActivity(FeedbackActivity::class.java).setup().also { idle() }

    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    /**
     * Idles first so the RecyclerView has laid out and bound its rows.
     * findViewHolderForAdapterPosition gives null for a position with no bound holder, and the !!
     * turns that into an immediate failure.
     */
    private fun Activity.cell(list: Int, i: Int): View { idle(); return findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(i)!!.itemView }
    /**
     * Compares the string resource with the text of the most recent toast. A stale toast from an
     * earlier step would also match.
     */
    private fun toast(id: Int) = assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast())

    /**
     * Each byte becomes two lowercase hex digits, so the result can be compared with the
     * accessToken strings. A negative byte such as -1 formats as "ff", because the formatter
     * treats a Byte as unsigned.
     */
    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * listFiles() is null when the sub path is absent or is not a directory. The !! then fails the
     * test instead of yielding an empty list.
     */
    private fun stored(sub: String) = File(folder, sub).listFiles()!!.toList()

    @Test
    fun submitSendsTheZipWithLogAndPictureThenTheFeedbackAndClearsTheForm() {
        // Returns the storage root that the media store fixture serves pictures from.
        val storage = MediaStoreFixture.install()
        // The 300 bytes are the indices 0..299 cut to Byte, so they wrap after 127. This gives a
        // recognisable content to compare with the zip entry byte for byte.
        val picture = File(storage, "DCIM/Camera/shot.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300) { it.toByte() }) }
        MediaStoreFixture.add(picture)
        val controller = form()
        val fb = controller.get()
        // The data-protection tip is visible on this first visit. The second test shows that it is
        // gone on a later one.
        assertEquals(View.VISIBLE, fb.findViewById<View>(R.id.rl_protect_data).visibility)
        // The counter reads selected pictures over the maximum of 4.
        assertEquals("(0/4)", fb.text(R.id.tv_picture_count))

        // add a picture through the picker
        fb.cell(R.id.rv_picture, 0).performClick()
        // Cell 0 of the picture list is the add button and starts the picker.
        val toPicker = shadowOf(fb).nextStartedActivity
        // The form passes 2 as the index extra to the picker.
        assertEquals(2, toPicker.getIntExtra("index", 0))
        // The picker is built from the very intent the form started, so it receives the same
        // extras.
        val picker = Robolectric.buildActivity(LocalSelectImgActivity::class.java, toPicker).setup().get()
        // The picker loads its images in the background. The test waits for the single fixture
        // picture before tapping it.
        until { picker.findViewById<RecyclerView>(R.id.rv_images).adapter!!.itemCount == 1 }
        idle()
        picker.cell(R.id.rv_images, 0).performClick()
        // top_bar_right confirms the selection and finishes the picker.
        picker.tap(R.id.top_bar_right)
        assertTrue(picker.isFinishing)
        // Pausing and resuming puts the form through onResume again, as returning from the picker
        // would. Only after that does the count read (1/4).
        controller.pause().resume()
        idle()
        assertEquals("(1/4)", fb.text(R.id.tv_picture_count))

        fb.cell(R.id.rvProblemList, 0).performClick()  // functional fault
        fb.type(R.id.etFeedBackContent, "The backup stops halfway")
        fb.type(R.id.etContactInfo, "me@mail.example")
        fb.findViewById<View>(R.id.top_bar_right).performClick()
        // The loading dialog must already be showing right after the tap, before the upload
        // completes.
        val loading = latestDialog()
        assertTrue(loading.isShowing)
        // Waits for the success toast. By then both uploads, the zip and then the record, have
        // finished.
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.submit_success) }
        assertFalse(loading.isShowing)

        // the server keeps the record, whose attachment is the URL of the zip it keeps
        val json = JSONObject(stored("feedback").single().readText())
        // The record is JSON with a head of protocol fields and a body of form fields.
        val head = json.getJSONObject("head")
        val body = json.getJSONObject("body")
        // The record is sent as message type 119. The zip upload below uses 109.
        assertEquals("119", head.getString("msgType"))
        // accessToken is the MD5 of sourceType, sourceId, msgType, msgId and a fixed key string,
        // joined without separators in that order.
        assertEquals(md5(head.getString("sourceType") + head.getString("sourceId") + "119" + head.getString("msgId") + "SECRET_KEY_PLACEHOLDER"),
            head.getString("accessToken"))
        // The body's checkId repeats the head's msgId.
        assertEquals(head.getString("msgId"), body.getString("checkId"))
        assertEquals("The backup stops halfway", body.getString("errorMsg"))
        assertEquals("me@mail.example", body.getString("contact"))
        // Problem row 0 is sent as errorCode 1201 with sysModel "bug".
        assertEquals("1201", body.getString("errorCode"))
        assertEquals("bug", body.getString("sysModel"))
        // The attachment is the URL under which the server serves the uploaded zip.
        val url = body.getString("attachment")
        // The server keeps the form fields of each upload beside it, in a .properties file named
        // after the URL's last path segment. For example, a URL ending in /abc gives
        // files/abc.properties.
        val fields = Properties().apply { File(folder, "files/" + url.substringAfterLast('/') + ".properties").reader().use { load(it) } }
        // The zip goes up as message type 109 with fileType 5. Its token follows the same MD5
        // recipe as the record's.
        assertEquals("109", fields["msgType"])
        assertEquals("5", fields["fileType"])
        assertEquals(md5(fields["sourceType"].toString() + fields["sourceId"] + "109" + fields["msgId"] + "SECRET_KEY_PLACEHOLDER"), fields["accessToken"])
        // Fetches the zip from the attachment URL itself, so the server must still be running at
        // this point.
        val zip = URL(url).readBytes()
        // generateSequence stops at the first null nextEntry. Each entry's bytes are read right
        // after it is opened, and toList runs inside use, while the stream is still open.
        val entries = ZipInputStream(ByteArrayInputStream(zip)).use { z -> generateSequence { z.nextEntry }.map { it.name to z.readBytes() }.toList() }
        // If the count is wrong, the failure message lists the entry names.
        assertEquals(entries.map { it.first }.toString(), 2, entries.size)
        // The log entry comes first, named fd-*.log, and must not be empty. The picture follows
        // under its own file name.
        assertTrue(entries[0].first, entries[0].first.matches(Regex("fd-.*\\.log")))
        assertTrue(String(entries[0].second).isNotEmpty())
        assertEquals("shot.jpg", entries[1].first)
        assertTrue(picture.readBytes().contentEquals(entries[1].second))

        // the form is empty again and the temporary zip is gone
        assertEquals("", fb.text(R.id.etFeedBackContent))
        assertEquals("", fb.text(R.id.etContactInfo))
        assertEquals("(0/4)", fb.text(R.id.tv_picture_count))
        // After a successful submit the form deletes its temporary zip at FEEDBACK_ZIP_PATH.
        assertFalse(File(FeedbackPictureManager.FEEDBACK_ZIP_PATH).exists())
        // A successful submit leaves the user on the form, now cleared.
        assertFalse(fb.isFinishing)
        // With the form empty, top_bar_left finishes at once, without asking first.
        fb.tap(R.id.top_bar_left)
        assertTrue(fb.isFinishing)
    }

    @Test
    fun submitTellsTheFirstBrokenRule() {
        // Each tap on submit is refused with one toast, naming only the first rule that still
        // fails.
        val fb = form().get()
        // On an empty form the missing problem type is reported first.
        fb.tap(R.id.top_bar_right)
        toast(R.string.problem_type_illegal)
        // Row 1 needs no contact, so the checks after it concern only the content.
        fb.cell(R.id.rvProblemList, 1).performClick()  // product advice
        fb.tap(R.id.top_bar_right)
        toast(R.string.feedback_content_zero_illegal)
        fb.type(R.id.etFeedBackContent, "abcd")
        // The counter shows the current length over the 240 limit.
        assertEquals("4/240", fb.text(R.id.tvMaxNum))
        fb.tap(R.id.top_bar_right)
        // Four characters is still too short. Five passes the length check below.
        toast(R.string.feedback_content_less_illegal)
        fb.type(R.id.etFeedBackContent, "abcde")
        val submit = fb.findViewById<TextView>(R.id.top_bar_right)
        // With product advice and five characters every rule holds, so the submit text turns
        // white.
        assertEquals(ContextCompat.getColor(app, R.color.white), submit.currentTextColor)
        // a functional fault needs a contact
        fb.cell(R.id.rvProblemList, 0).performClick()
        // Switching to a functional fault makes contact required, so the submit text goes grey
        // until one is typed.
        assertEquals(ContextCompat.getColor(app, R.color.c_ff999999), submit.currentTextColor)
        fb.tap(R.id.top_bar_right)
        toast(R.string.input_contact_tip)
        // The refused submit sent nothing: the server stored neither a file nor a record.
        assertEquals(emptyList<File>(), stored("files") + stored("feedback"))
        // The emoji is a surrogate pair. The contact field drops it and keeps only the rest of the
        // text.
        fb.type(R.id.etContactInfo, "me\uD83D\uDE00@mail.example")
        assertEquals("me@mail.example", fb.text(R.id.etContactInfo))
        // With a contact present the functional fault is complete again, and submit turns white.
        assertEquals(ContextCompat.getColor(app, R.color.white), submit.currentTextColor)

        // leaving with something entered asks first
        fb.onBackPressed()
        // Back with text entered shows a dialog instead of finishing.
        val discard = latestDialog()
        assertEquals(app.getString(R.string.feedback_not_submit_tip), discard.text(R.id.message))
        assertFalse(fb.isFinishing)
        // The positive button confirms and discards the form.
        discard.tap(R.id.positiveButton)
        assertTrue(fb.isFinishing)

        // the data-protection tip shows on the first visit only
        assertEquals(View.GONE, form().get().findViewById<View>(R.id.rl_protect_data).visibility)
    }

    @Test
    fun refusedUploadOrStoppedServerKeepsTheFormAndSaysSo() {
        // An empty file named files now sits where the directory was.
        File(folder, "files").apply { delete(); writeText("") }  // the server cannot keep the zip, so it refuses it
        val fb = form().get()
        // Row 2 needs no contact, so the content alone completes the form.
        fb.cell(R.id.rvProblemList, 2).performClick()  // other
        fb.type(R.id.etFeedBackContent, "Please add a dark theme")
        fb.tap(R.id.top_bar_right)
        val loading = latestDialog()
        // Waits for the loading dialog to close, since no success toast will come.
        until { !loading.isShowing }
        toast(R.string.network_anomaly)
        // A failed zip upload stops the submit before the record is sent.
        assertEquals(emptyList<File>(), stored("feedback"))
        // A failed submit keeps the text the user typed.
        assertEquals("Please add a dark theme", fb.text(R.id.etFeedBackContent))
        // The temporary zip is deleted on failure as well as on success.
        assertFalse(File(FeedbackPictureManager.FEEDBACK_ZIP_PATH).exists())

        // Second round: nothing listens on the port any more, so the connection itself fails.
        server.stop(0)
        // Clearing the toasts makes sure the next check sees a toast from this attempt, not the
        // previous one.
        ShadowToast.reset()
        freshClicks()
        fb.tap(R.id.top_bar_right)
        // A new loading dialog shows for the second attempt.
        val again = latestDialog()
        until { !again.isShowing }
        toast(R.string.network_anomaly)
        assertEquals("Please add a dark theme", fb.text(R.id.etFeedBackContent))
        assertFalse(File(FeedbackPictureManager.FEEDBACK_ZIP_PATH).exists())
    }
}
