/*
 * Hands the stored move result flag to SAFOpBoard.onceItem, and skips the call when it is null.
 */
package com.ixrevia.hibackup.saf

class StartMoveLocalToLocalResultNotifier(private val suc: Boolean) {
    suspend fun report() = SAFOpBoard.onceItem?.invoke(suc)
}
