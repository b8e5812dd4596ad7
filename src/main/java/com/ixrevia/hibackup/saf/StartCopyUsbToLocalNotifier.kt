/*
 * Passes suc to SAFOpBoard.onceItem; null comes back when it is unset.
 */
package com.ixrevia.hibackup.saf

class StartCopyUsbToLocalNotifier(private val suc: Boolean) {
    suspend fun report(): Unit? {
        //拷贝结束
        return SAFOpBoard.onceItem?.invoke(suc)
    }
}
