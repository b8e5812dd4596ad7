package com.ixrevia.hibackup.saf

class StartCopyLocalToLocalNotifier {
    /**
     * Always passes true; returns null when SAFOpBoard.onceItem is unset.
     */
    suspend fun report(): Unit? {
        //拷贝结束
        return SAFOpBoard.onceItem?.invoke(true)
    }
}
