/*
 * Passes the stored local-to-USB move flag to SAFOpBoard.onceItem, but only when it is set.
 */
package com.ixrevia.hibackup.saf

class StartMoveLocalToUsbNotifier(private val suc: Boolean) {
    suspend fun report() = SAFOpBoard.onceItem?.invoke(suc)
}
