package com.ixrevia.hibackup.saf

import kotlinx.coroutines.CoroutineScope

class SAFOpBoardStartCopyUsbToLocal2(private val suc: Boolean) {
    /**
     * Passes suc through; returns null when SAFOpBoard.onceItem is unset.
     */
    suspend operator fun invoke(scope: CoroutineScope): Unit? {
        //拷贝结束
        return SAFOpBoard.onceItem?.invoke(suc)
    }
}
