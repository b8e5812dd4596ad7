package com.ixrevia.hibackup.feedback.bean

/**
 * A file attached to the feedback: a picture the user chose, or a log file added when zipping.
 */
class FeedbackPictureBean {
    var path: String = ""
}
