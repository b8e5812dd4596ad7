/*
 * Hands the stored USB move result flag to SAFOpBoard.onceItem, and skips the call when it is
 * null.
 */
package com.ixrevia.hibackup.saf

class StartMoveUsbToUsbResultNotifier(private val suc: Boolean) {
    suspend fun report() = SAFOpBoard.onceItem?.invoke(suc)
}
