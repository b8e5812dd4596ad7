package com.ixrevia.hibackup.saf

class StartDeleteLocalNotifier(private val suc: Boolean) {
    /**
     * Does nothing and returns null when SAFOpBoard.onceItem is unset.
     */
    suspend fun report() = SAFOpBoard.onceItem?.invoke(suc)
}
