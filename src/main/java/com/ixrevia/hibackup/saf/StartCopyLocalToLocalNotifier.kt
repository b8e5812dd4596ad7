/*
 * Passes true to SAFOpBoard.onceItem, or returns null when it is unset.
 */
package com.ixrevia.hibackup.saf

class StartCopyLocalToLocalNotifier {
    suspend fun report(): Unit? {
        //拷贝结束
        return SAFOpBoard.onceItem?.invoke(true)
    }
}
