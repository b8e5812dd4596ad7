package com.ixrevia.hibackup.saf

class StartCopyUsbToLocalNotifier(private val suc: Boolean) {
    /**
     * Passes suc through; returns null when SAFOpBoard.onceItem is unset.
     */
    suspend fun report(): Unit? {
        //拷贝结束
        return SAFOpBoard.onceItem?.invoke(suc)
    }
}
