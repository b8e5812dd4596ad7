@file:JvmName("LogTypeKt")

package com.ixrevia.hibackup.feedback.bean

/**
 * Every label is the lowercase constant name except CONNERROR, which has its own label.
 */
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
