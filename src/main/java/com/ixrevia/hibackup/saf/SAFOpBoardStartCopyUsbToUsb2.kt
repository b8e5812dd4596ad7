package com.ixrevia.hibackup.saf

import kotlinx.coroutines.CoroutineScope

class SAFOpBoardStartCopyUsbToUsb2 {
    /**
     * Always passes true; returns null when SAFOpBoard.onceItem is unset.
     */
    suspend operator fun invoke(scope: CoroutineScope): Unit? {
        //拷贝结束
        return SAFOpBoard.onceItem?.invoke(true)
    }
}
