package com.ixrevia.hibackup.feedback.bean

/**
 * The string for each constant comes from LogType.value, not from its name.
 */
enum class LogType {
    WARNING,STAT,INFO,ERROR,FATAL,FEEDBACK,CONNERROR
}
