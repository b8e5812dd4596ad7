package com.ixrevia.hibackup.feedback

import com.ixrevia.hibackup.feedback.bean.FeedbackPictureBean
import java.io.File

/**
 * Holds the pictures chosen for the feedback form between the picker and the form, and the path
 * of the zip built for the upload.
 */
object FeedbackPictureManager {
    const val MAX_COUNT = 4
    val feedList: MutableList<FeedbackPictureBean> = mutableListOf()
    var FEEDBACK_ZIP_PATH: String = ""

    fun deleteTempZipFile() {
        if (FEEDBACK_ZIP_PATH.isEmpty()) return
        val zip = File(FEEDBACK_ZIP_PATH)
        if (zip.exists()) zip.delete()
    }

    /**
     * Told when the user takes a screenshot.
     */
    interface OnScreenShotListener {
        fun onShot(message: String)
    }
}
