package com.ixrevia.hibackup.saf

class StartDeleteUsbNotifier(private val suc: Boolean) {
    /**
     * No-op returning null if SAFOpBoard.onceItem is null; suc passes through unchanged.
     */
    suspend fun report() = SAFOpBoard.onceItem?.invoke(suc)
}
