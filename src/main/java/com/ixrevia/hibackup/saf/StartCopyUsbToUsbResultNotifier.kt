/*
 * Forwards suc to SAFOpBoard.onceItem; returns null if none is set.
 */
package com.ixrevia.hibackup.saf

class StartCopyUsbToUsbResultNotifier(private val suc: Boolean) {
    suspend fun report(): Unit? {
        return SAFOpBoard.onceItem?.invoke(suc)
    }
}
