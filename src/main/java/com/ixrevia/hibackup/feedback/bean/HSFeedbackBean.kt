/*
 * Holds one feedback or log submission as mutable fields with defaults: text fields start empty,
 * sourceType, secretVersion and msgType start at fixed codes, errorCode at 0, accountId at -1, and
 * file at null.
 */
package com.ixrevia.hibackup.feedback.bean

import java.io.File

class HSFeedbackBean {
    var errorMsg: String? = ""
    var sourceType = 1
    var sourceModel: String? = ""
    var sourceVersion: String? = ""
    var sourceId: String? = ""
    var secretVersion = 1
    var msgId: String? = ""
    var msgType = 101
    var contact: String? = ""
    var deviceModel: String? = ""
    var sourceOsVersion: String? = ""
    var deviceVersion: String? = ""
    var envInfo: String? = ""
    var logType: String? = ""
    var accessToken: String? = ""
    var checkId: String? = ""
    var errorCode = 0
    var file: File? = null
    var accountId: Long = -1
    var sysModel = ""
    var fileUrl = ""
}
