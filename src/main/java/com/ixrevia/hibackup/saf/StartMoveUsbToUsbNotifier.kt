package com.ixrevia.hibackup.saf

class StartMoveUsbToUsbNotifier {
    /**
     * Reports true unconditionally; a null onceItem makes this a no-op.
     */
    suspend fun report() = SAFOpBoard.onceItem?.invoke(true)
}
