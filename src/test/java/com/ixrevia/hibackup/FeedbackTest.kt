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
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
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
import java.net.InetAddress
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/**
 * Feedback: the form's rules, and the submit that sends the zip then the feedback record to the
 * feedback server (server_base_url, this machine's port 8080, answered here by a MockWebServer).
 */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest : AppTest() {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        server.start(InetAddress.getByName("127.0.0.1"), 8080)
    }

    @After
    fun tearDown() = server.shutdown()

    private fun form(): ActivityController<FeedbackActivity> = Robolectric.buildActivity(FeedbackActivity::class.java).setup().also { idle() }

    private fun Activity.type(id: Int, s: String) = findViewById<EditText>(id).setText(s)
    private fun Activity.cell(list: Int, i: Int): View { idle(); return findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(i)!!.itemView }
    private fun toast(id: Int) = assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast())

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** The form fields of a multipart request, each as its raw bytes (ISO-8859-1 text). */
    private fun parts(r: RecordedRequest): Map<String, String> {
        val boundary = r.getHeader("Content-Type")!!.substringAfter("boundary=")
        return r.body.readString(Charsets.ISO_8859_1).split("--$boundary").drop(1).dropLast(1).associate { part ->
            val (head, body) = part.split("\r\n\r\n", limit = 2)
            Regex("name=\"([^\"]+)\"").find(head)!!.groupValues[1] to body.removeSuffix("\r\n")
        }
    }

    @Test
    fun submitSendsTheZipWithLogAndPictureThenTheFeedbackAndClearsTheForm() {
        val storage = MediaStoreFixture.install()
        val picture = File(storage, "DCIM/Camera/shot.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(300) { it.toByte() }) }
        MediaStoreFixture.add(picture)
        val controller = form()
        val fb = controller.get()
        assertEquals(View.VISIBLE, fb.findViewById<View>(R.id.rl_protect_data).visibility)
        assertEquals("(0/4)", fb.text(R.id.tv_picture_count))

        // add a picture through the picker
        fb.cell(R.id.rv_picture, 0).performClick()
        val toPicker = shadowOf(fb).nextStartedActivity
        assertEquals(2, toPicker.getIntExtra("index", 0))
        val picker = Robolectric.buildActivity(LocalSelectImgActivity::class.java, toPicker).setup().get()
        until { picker.findViewById<RecyclerView>(R.id.rv_images).adapter!!.itemCount == 1 }
        idle()
        picker.cell(R.id.rv_images, 0).performClick()
        picker.tap(R.id.top_bar_right)
        assertTrue(picker.isFinishing)
        controller.pause().resume()
        idle()
        assertEquals("(1/4)", fb.text(R.id.tv_picture_count))

        fb.cell(R.id.rvProblemList, 0).performClick()  // functional fault
        fb.type(R.id.etFeedBackContent, "The backup stops halfway")
        fb.type(R.id.etContactInfo, "me@mail.example")
        server.enqueue(MockResponse().setBody("""{"code":200,"data":{"fileUrl":"http://files.example/fd.zip"}}"""))
        server.enqueue(MockResponse().setBody("""{"code":200,"msg":"ok"}"""))
        fb.findViewById<View>(R.id.top_bar_right).performClick()
        val loading = latestDialog()
        assertTrue(loading.isShowing)
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.submit_success) }
        assertFalse(loading.isShowing)

        val upload = server.takeRequest()
        assertEquals("POST /file/upload HTTP/1.1", upload.requestLine)
        val fields = parts(upload)
        assertEquals("109", fields["msgType"])
        assertEquals("5", fields["fileType"])
        assertEquals(md5(fields["sourceType"] + fields["sourceId"] + "109" + fields["msgId"] + "SECRET_KEY_PLACEHOLDER"), fields["accessToken"])
        val zip = fields["file"]!!.toByteArray(Charsets.ISO_8859_1)
        val entries = ZipInputStream(ByteArrayInputStream(zip)).use { z -> generateSequence { z.nextEntry }.map { it.name to z.readBytes() }.toList() }
        assertEquals(entries.map { it.first }.toString(), 2, entries.size)
        assertTrue(entries[0].first, entries[0].first.matches(Regex("fd-.*\\.log")))
        assertTrue(String(entries[0].second).isNotEmpty())
        assertEquals("shot.jpg", entries[1].first)
        assertTrue(picture.readBytes().contentEquals(entries[1].second))

        val record = server.takeRequest()
        assertEquals("POST /feedback HTTP/1.1", record.requestLine)
        val json = JSONObject(record.body.readUtf8())
        val head = json.getJSONObject("head")
        val body = json.getJSONObject("body")
        assertEquals("119", head.getString("msgType"))
        assertEquals(md5(head.getString("sourceType") + head.getString("sourceId") + "119" + head.getString("msgId") + "SECRET_KEY_PLACEHOLDER"),
            head.getString("accessToken"))
        assertEquals(head.getString("msgId"), body.getString("checkId"))
        assertEquals("http://files.example/fd.zip", body.getString("attachment"))
        assertEquals("The backup stops halfway", body.getString("errorMsg"))
        assertEquals("me@mail.example", body.getString("contact"))
        assertEquals("1201", body.getString("errorCode"))
        assertEquals("bug", body.getString("sysModel"))

        // the form is empty again and the temporary zip is gone
        assertEquals("", fb.text(R.id.etFeedBackContent))
        assertEquals("", fb.text(R.id.etContactInfo))
        assertEquals("(0/4)", fb.text(R.id.tv_picture_count))
        assertFalse(File(FeedbackPictureManager.FEEDBACK_ZIP_PATH).exists())
        assertFalse(fb.isFinishing)
        fb.tap(R.id.top_bar_left)
        assertTrue(fb.isFinishing)
    }

    @Test
    fun submitTellsTheFirstBrokenRule() {
        val fb = form().get()
        fb.tap(R.id.top_bar_right)
        toast(R.string.problem_type_illegal)
        fb.cell(R.id.rvProblemList, 1).performClick()  // product advice
        fb.tap(R.id.top_bar_right)
        toast(R.string.feedback_content_zero_illegal)
        fb.type(R.id.etFeedBackContent, "abcd")
        assertEquals("4/240", fb.text(R.id.tvMaxNum))
        fb.tap(R.id.top_bar_right)
        toast(R.string.feedback_content_less_illegal)
        fb.type(R.id.etFeedBackContent, "abcde")
        val submit = fb.findViewById<TextView>(R.id.top_bar_right)
        assertEquals(ContextCompat.getColor(app, R.color.white), submit.currentTextColor)
        // a functional fault needs a contact
        fb.cell(R.id.rvProblemList, 0).performClick()
        assertEquals(ContextCompat.getColor(app, R.color.c_ff999999), submit.currentTextColor)
        fb.tap(R.id.top_bar_right)
        toast(R.string.input_contact_tip)
        assertEquals(0, server.requestCount)
        fb.type(R.id.etContactInfo, "me\uD83D\uDE00@mail.example")
        assertEquals("me@mail.example", fb.text(R.id.etContactInfo))
        assertEquals(ContextCompat.getColor(app, R.color.white), submit.currentTextColor)

        // leaving with something entered asks first
        fb.onBackPressed()
        val discard = latestDialog()
        assertEquals(app.getString(R.string.feedback_not_submit_tip), discard.text(R.id.message))
        assertFalse(fb.isFinishing)
        discard.tap(R.id.positiveButton)
        assertTrue(fb.isFinishing)

        // the data-protection tip shows on the first visit only
        assertEquals(View.GONE, form().get().findViewById<View>(R.id.rl_protect_data).visibility)
    }

    @Test
    fun refusedUploadKeepsTheFormAndSaysSo() {
        val fb = form().get()
        fb.cell(R.id.rvProblemList, 2).performClick()  // other
        fb.type(R.id.etFeedBackContent, "Please add a dark theme")
        server.enqueue(MockResponse().setBody("""{"code":500}"""))
        fb.tap(R.id.top_bar_right)
        val loading = latestDialog()
        until { !loading.isShowing }
        toast(R.string.network_anomaly)
        assertEquals(1, server.requestCount)
        assertEquals("Please add a dark theme", fb.text(R.id.etFeedBackContent))
        assertFalse(File(FeedbackPictureManager.FEEDBACK_ZIP_PATH).exists())
    }
}
