/*
 * Passes the stored USB-to-local move flag to SAFOpBoard.onceItem, but only when it is set.
 */
package com.ixrevia.hibackup.saf

class StartMoveUsbToLocalNotifier(private val suc: Boolean) {
    suspend fun report() = SAFOpBoard.onceItem?.invoke(suc)
}
