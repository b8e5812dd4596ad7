/*
 * Passes suc to SAFOpBoard.onceItem; returns null when nothing is set.
 */
package com.ixrevia.hibackup.saf

class StartCopyLocalToLocalResultNotifier(private val suc: Boolean) {
    suspend fun report(): Unit? {
        return SAFOpBoard.onceItem?.invoke(suc)
    }
}
