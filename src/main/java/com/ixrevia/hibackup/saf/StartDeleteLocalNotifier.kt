/*
 * Passes the stored delete outcome to SAFOpBoard.onceItem, or does nothing when that callback is
 * null.
 */
package com.ixrevia.hibackup.saf

class StartDeleteLocalNotifier(private val suc: Boolean) {
    suspend fun report() = SAFOpBoard.onceItem?.invoke(suc)
}
