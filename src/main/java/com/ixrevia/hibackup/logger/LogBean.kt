/*
 * Holds one log category's tag, name, path, enabled flag and size limit in megabytes.
 */
package com.ixrevia.hibackup.logger

data class LogBean(var logTag: String? = null, var logName: String? = null, var logPath: String? = null,
                   var logCheck: Boolean = false, var logSize: Int = 20)
