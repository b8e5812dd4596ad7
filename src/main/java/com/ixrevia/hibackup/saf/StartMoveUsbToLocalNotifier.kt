package com.ixrevia.hibackup.saf

class StartMoveUsbToLocalNotifier(private val suc: Boolean) {
    /**
     * suc is forwarded as given; returns null when onceItem is null.
     */
    suspend fun report() = SAFOpBoard.onceItem?.invoke(suc)
}
