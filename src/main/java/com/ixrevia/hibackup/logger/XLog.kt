package com.ixrevia.hibackup.logger

import android.util.Log

/**
 * Logs to logcat and appends every entry to the combined "ALL" log file, and to the tag's own
 * log file when LogManager lists that tag.
 */
object XLog {
    private const val TAG = "XLog"
    private const val ALL_LOG = "ALL"

    @JvmStatic
    fun i(tag: String, msg: Any?) {
        Log.i(tag, msg.toString())
        toFile("I", tag, msg)
    }

    @JvmStatic
    fun d(tag: String, msg: Any?) {
        Log.d(tag, msg.toString())
        toFile("D", tag, msg)
    }

    @JvmStatic
    fun e(msg: Any?) = e(TAG, msg)

    @JvmStatic
    fun e(tag: String, msg: Any?) {
        Log.e(tag, msg.toString())
        toFile("E", tag, msg)
    }

    @Synchronized
    private fun toFile(level: String, tag: String, msg: Any?) {
        try {
            for (bean in LogManager.getLogBean()) {
                val all = bean.logTag == ALL_LOG
                if (all || bean.logTag == tag) {
                    LogManager.writeLogFile(all, bean, "$level/$tag: $msg")
                }
            }
        } catch (e: Exception) {
            // a failed file write must not break the caller
            Log.w(TAG, "log file write failed", e)
        }
    }
}
