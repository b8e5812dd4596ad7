/*
 * Lists log categories and maps each to the string label returned by value, which the enum's own
 * name does not supply.
 */
package com.ixrevia.hibackup.feedback.bean

enum class LogType {
    WARNING,STAT,INFO,ERROR,FATAL,FEEDBACK,CONNERROR
}

val LogType.value:String
    get() = when(this){
        LogType.WARNING -> "warning"
        LogType.STAT -> "stat"
        LogType.INFO -> "info"
        LogType.ERROR -> "error"
        LogType.FATAL -> "fatal"
        LogType.FEEDBACK -> "feedback"
        LogType.CONNERROR -> "OrbwebServerConnectError"
    }
