/*
 * Invokes SAFOpBoard.onceItem with true; returns null when no callback is set.
 */
package com.ixrevia.hibackup.saf

class StartCopyUsbToUsbNotifier {
    suspend fun report(): Unit? {
        //拷贝结束
        return SAFOpBoard.onceItem?.invoke(true)
    }
}
