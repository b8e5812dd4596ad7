package com.ixrevia.hibackup.saf

class StartMoveLocalToUsbNotifier(private val suc: Boolean) {
    /**
     * Skipped, returning null, when no SAFOpBoard.onceItem is set.
     */
    suspend fun report() = SAFOpBoard.onceItem?.invoke(suc)
}
