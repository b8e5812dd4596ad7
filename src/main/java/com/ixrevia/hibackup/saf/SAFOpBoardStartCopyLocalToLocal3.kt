package com.ixrevia.hibackup.saf

import kotlinx.coroutines.CoroutineScope

class SAFOpBoardStartCopyLocalToLocal3(private val suc: Boolean) {
    suspend operator fun invoke(scope: CoroutineScope): Unit? {
        // Forwards suc unchanged; the result is null if onceItem is unset.
        return SAFOpBoard.onceItem?.invoke(suc)
    }
}
