/*
 * Holds app-wide helpers. They read strings through the application context, test files against
 * fixed root paths and format DocumentFile times. They also match documents to entries in
 * SAFHelper.usbList by URI path prefix and compare that list with the count of mounted physical
 * volumes. showProtocol shows the consent dialog and stores the answer under "showedProtocol" in
 * persistent SP data.
 */
package com.ixrevia.hibackup.utils

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Environment
import android.os.storage.StorageManager
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.documentfile.provider.DocumentFile
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.UI.MainActivity
import com.ixrevia.hibackup.activity.HSWebViewActivity
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.localfile.LocalFileFragment
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.view.CustomDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Shared by mTime; gives minute-precision text in the default locale and time zone.
 */
private val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm")
fun getString(resId: Int): String{
    return HSApplication.mContext.getString(resId)
}

fun File.isRoot(): Boolean {
	return absolutePath == LocalFileFragment.ROOT
}

fun File.isTFRoot(): Boolean {
	return absolutePath == StorageHelper.TFCARD
}

/**
 * Formats lastModified() milliseconds; a file with no known time gives 0, which formats as the
 * epoch.
 */
val DocumentFile.mTime: String
	get() = formatter.format(Date(this.lastModified()))

/**
 * Returns the first USB entry whose root URI path is a prefix of the document's path; a null
 * document or null path makes every entry fail, so the result is null.
 */
fun getPartOf(documentFile: DocumentFile?): SAFHelper.USBState? {
	return SAFHelper.usbList.firstOrNull {
		it?.rootUri?.uri?.path?.let { it1 ->
			documentFile?.uri?.path?.startsWith(
				it1
			)
		} ?: false
	}
}

/**
 * Counts only volumes that are not emulated and are mounted read-write or read-only; any exception
 * yields 0.
 */
fun getMountedNum(): Int {
	return try {
		val storageManager = HSApplication.mContext.getSystemService(Service.STORAGE_SERVICE) as StorageManager
		storageManager.storageVolumes.count {
			!it.isEmulated && (it.state == Environment.MEDIA_MOUNTED || it.state == Environment.MEDIA_MOUNTED_READ_ONLY)
		}
	} catch (e: Exception) {
		e.printStackTrace()
		0
	}
}

/**
 * Example: one volume mounted while usbList holds two entries gives true.
 */
fun hasDropPart(): Boolean {
	return getMountedNum() < SAFHelper.usbList.size
}

fun showProtocol(activity: Activity) {
	val tips = getString(R.string.protocol_and_policy)
	val serviceProtocolText = getString(R.string.service_protocol)
	val privacyPolicyText = getString(R.string.privacy_policy_1)
	// indexOf returns -1 when the phrase is absent, and that case adds no link.
	val serviceIndex = tips.indexOf(serviceProtocolText)
	val policyIndex = tips.indexOf(privacyPolicyText)
	val content = SpannableString(tips)
	if (serviceIndex > 0) {
		val serviceProtocolClick = object : ClickableSpan() {
			override fun onClick(widget: View) {
				val intent = Intent(activity, HSWebViewActivity::class.java)
				intent.putExtra("url", "https://policy.example/app/static/policy/servicePolicy.html")
				intent.putExtra("title", getString(R.string.user_protocol))
				activity.startActivity(intent)
			}
			
			override fun updateDrawState(ds: TextPaint) {
				super.updateDrawState(ds)
				// Keeps the link colour and removes the underline.
				ds.color = HSApplication.mContext.resources.getColor(R.color.c_51A3FF)
				ds.isUnderlineText = false
			}
		}
		// The span covers exactly the phrase, from its first character to its end.
		content.setSpan(serviceProtocolClick, serviceIndex, serviceIndex + serviceProtocolText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
	}
	if (policyIndex > 0) {
		val privacyPolicyClick = object : ClickableSpan() {
			override fun onClick(widget: View) {
				val intent = Intent(activity, HSWebViewActivity::class.java)
				intent.putExtra("url", "https://policy.example/app/static/policy/privacyPolicy.html")
				intent.putExtra("title", getString(R.string.privacy_policy))
				activity.startActivity(intent)
			}
			
			override fun updateDrawState(ds: TextPaint) {
				super.updateDrawState(ds)
				ds.color = HSApplication.mContext.resources.getColor(R.color.c_51A3FF)
				ds.isUnderlineText = false
			}
		}
		content.setSpan(privacyPolicyClick, policyIndex, policyIndex + privacyPolicyText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
	}
	// The first listener is for agree and the second is for not agree.
	DialogUtil.AlertTypeDialog(activity, CustomDialog.DialogType.BIND_TYPE, getString(R.string.warm_prompt),
		content, R.string.agree,
		R.string.not_agree_exit, { dialog, _ ->
			dialog.dismiss()
			SP.set("showedProtocol", true)
			UmAppUtil.onPrivacyEvent("隐私弹窗-同意")
			// The isInitSDK guard keeps the SDK from being initialized twice.
			if (!HSApplication.isInitSDK) {
				HSApplication.getInstance().initSDK()
			}
			// These flags start MainActivity in a fresh task, so Back cannot return to this
			// screen.
			activity.startActivity(Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
		}, { dialog, _ ->
			UmAppUtil.onPrivacyEvent("隐私弹窗-不同意并退出")
			dialog.dismiss()
			// Stores false, so a later read of "showedProtocol" sees that the user declined.
			SP.set("showedProtocol", false)
		})
}
