/*
 * Always reports true to SAFOpBoard.onceItem, and does nothing when that callback is null.
 */
package com.ixrevia.hibackup.saf

class StartMoveUsbToUsbNotifier {
    suspend fun report() = SAFOpBoard.onceItem?.invoke(true)
}
