package com.ixrevia.hibackup.saf

class StartMoveUsbToUsbResultNotifier(private val suc: Boolean) {
    /**
     * Forwards suc; returns null when SAFOpBoard.onceItem is absent.
     */
    suspend fun report() = SAFOpBoard.onceItem?.invoke(suc)
}
