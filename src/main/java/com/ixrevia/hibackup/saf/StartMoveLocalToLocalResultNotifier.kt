package com.ixrevia.hibackup.saf

class StartMoveLocalToLocalResultNotifier(private val suc: Boolean) {
    /**
     * Passes suc to SAFOpBoard.onceItem; skipped entirely when that is null.
     */
    suspend fun report() = SAFOpBoard.onceItem?.invoke(suc)
}
