package com.ixrevia.hibackup.saf

class StartMoveLocalToLocalNotifier {
    /**
     * Always reports true, since this notifier has no failure path.
     */
    suspend fun report() = SAFOpBoard.onceItem?.invoke(true)
}
