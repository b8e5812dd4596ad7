/*
 * Writes timestamped lines to one log file per category under a "hibackup" folder in the external
 * cache directory, and stores the category list as JSON in shared preferences. writeLogFile asks
 * getLogFile for the target file. getLogFile creates the folder if needed and deletes a file that
 * has grown past its size limit, so logging then starts a new file. getLogBean reads the stored
 * list and falls back to a copy of defList when the stored list is missing or has a different
 * length; saveLogBean writes it back. writeSizeFile appends the current size of each default
 * category's file.
 */
package com.ixrevia.hibackup.logger

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.saf.SAFHelper
import com.ixrevia.hibackup.utils.SharedPreferencesUtil
import com.ixrevia.hibackup.utils.ToolUtils
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Log manager
 */
object LogManager {
    private val diskPath: String = ToolUtils.getCacheDirectory("external")
    val folder = diskPath + File.separatorChar + "hibackup"

    private const val APP_LOG_CHECK = "app_log_check"
    /**
     * Two hours in milliseconds.
     */
    private const val TIME_DURATION = 2 * 3600 * 1000
    // 3 days
    private const val THREE_DAYS = 3 * 24 * 3600 * 1000
    // 1M
    private const val SINGLE_MAX_FILE_SIZE = 1048576
    private const val ALL_LOG = "ALL"
    private val dateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.CHINA)
    private val minuteDateFormat = SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.CHINA)
    // log bean
    private val defList = mutableListOf(
            LogBean(ALL_LOG, "All", "",false,200),
            LogBean("SAFOpBoard", "SAFOpBoard", "",false,200),
            LogBean(SAFHelper.TAG, "SAFHelper", "",false,200),
            LogBean("MainActivity", "MainActivity", "",false,200),
            LogBean("BackUpManager", "BackUpManager", "",false,200),
            LogBean("BackUpUtil", "BackUpUtil", "",false,200)
    )

    /**
     * Appends a newline, a millisecond timestamp, "---" and the content, then closes the writer.
     * When all is true the size limit is 200 MB instead of log.logSize megabytes. log.logName must
     * not be null.
     */
    fun writeLogFile(all: Boolean, log: LogBean, content: String) {
        var writer: FileWriter? = null
        val fname = getLogFile(all, log,folder, log.logName!!)
        try {
            writer = FileWriter(fname, true)
            writer.append("\n")
            writer.append(dateFormat.format(System.currentTimeMillis())+"---")
            writer.append(content)
            writer.flush()
            writer.close()
        } catch (e: IOException) {
            try {
                if (null != writer) {
                    writer.flush()
                    writer.close()
                }
            } catch (e: IOException) {
                return
            }
        }
    }

    /**
     * Appends one line to SIZE_FILE.log that lists every default category as a minute timestamp,
     * its name and its file size, with tabs between entries.
     */
    private fun writeSizeFile(){
        val fname = folder + File.separator + "SIZE_FILE.log"
        val fileSize = File(fname)
        val writer: FileWriter?
        writer = FileWriter(fileSize, true)
        writer.append("\n")
        try {
            for (log in defList){
                val logFile = File(folder, String.format("%s.log",log.logName))
                writer.append(minuteDateFormat.format(System.currentTimeMillis())+"---"+log.logName+"---")
                // The first division is on whole numbers, so sizes are cut down to whole kilobytes
                // before the megabyte step. For example, 3,670,016 bytes becomes 3584, then 3.5,
                // and is printed as "3.50M".
                writer.append(String.format("%.2f", logFile.length()/1024/1024.0)+"M")
                writer.append("\t")
            }

            writer.flush()
            writer.close()
        } catch (e: IOException) {
            try {
                if (null != writer) {
                    writer.flush()
                    writer.close()
                }
            } catch (e: IOException) {
                return
            }
        }
    }

    /**
     * A file is removed only once it is larger than the limit. The caller then appends to the same
     * path, and the append recreates the file.
     */
    private fun getLogFile(all: Boolean, log: LogBean, folderName: String, fileName: String): File {

        val folder = File(folderName)
        if (!folder.exists()) {
            folder.mkdirs()
        }
        // A logSize of 20 gives 20 × 1,048,576 = 20,971,520 bytes. The product fits in an Int only
        // for sizes up to 2047.
        val size = if (all) 200*SINGLE_MAX_FILE_SIZE else log.logSize*SINGLE_MAX_FILE_SIZE
        val logFile = File(folder, String.format("%s.log", fileName))
        if (logFile.exists() && logFile.length() > size) {
            logFile.delete()
            return File(folder, String.format("%s.log", fileName))
        }
        return logFile
    }

    /**
     * 获取所有日志类型bean
     * 如果没有或数量不符，使用默认列表
     */
    fun getLogBean(): MutableList<LogBean>{
        // Reads the JSON string stored under APP_LOG_CHECK, or "" when nothing has been saved.
        val logBeenStr =  SharedPreferencesUtil.getParam(HSApplication.mContext, APP_LOG_CHECK, "") as String
        var logBeenList: MutableList<LogBean>? = mutableListOf<LogBean>()
        val beanType = object : TypeToken<List<LogBean>?>() {}.type
        val gson = Gson()
        // json转为实体类
        logBeenList = gson.fromJson<List<LogBean>>(logBeenStr, beanType) as MutableList<LogBean>?
        // 第一次初始化
        if (logBeenList == null || logBeenList.isEmpty() || logBeenList.size != defList.size){
            val list: MutableList<LogBean> = mutableListOf()
            // Copies each default field by field, so that edits to the returned beans never change
            // the shared defList entries.
            for (log in defList){
                val logBean = LogBean()
                logBean.logName = log.logName
                logBean.logTag = log.logTag
                logBean.logCheck = log.logCheck
                logBean.logSize = log.logSize
                list.add(logBean)
            }
            logBeenList = list
            // Saves the rebuilt list so that the next call reads back a list of the matching
            // length.
            saveLogBean(logBeenList)
        }
        return logBeenList
    }

    /**
     * Serializes the whole list and replaces any value previously stored under APP_LOG_CHECK.
     */
    fun saveLogBean(listLog: List<LogBean>){
        val gson = Gson()
        val text = gson.toJson(listLog)
        SharedPreferencesUtil.setParam(HSApplication.mContext, APP_LOG_CHECK, text)
    }
}
