package com.ixrevia.hibackup.network.server

/**
 * Server reply carrying a status code and a typed payload; filled in by Gson.
 */
class HSBaseRequestResult<out T>(val code: Int = 0, val data: T? = null)
