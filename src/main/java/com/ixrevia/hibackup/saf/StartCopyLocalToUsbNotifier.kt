/*
 * Hands suc to SAFOpBoard.onceItem; returns null when no callback is set.
 */
package com.ixrevia.hibackup.saf

class StartCopyLocalToUsbNotifier(private val suc: Boolean) {
    suspend fun report(): Unit? {
        return SAFOpBoard.onceItem?.invoke(suc)
    }
}
