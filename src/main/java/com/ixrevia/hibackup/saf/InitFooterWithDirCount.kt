/*
 * Counts directories in a USB item list on a background dispatcher, then fills the fragment's
 * footer.
 */
package com.ixrevia.hibackup.saf

import com.ixrevia.hibackup.data.USBFileItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UsbFileFragment.initFooterWithDirCount(items: List<USBFileItem>) {
    val directoryCount = withContext(Dispatchers.Default) { countDirectories(items) }
    // Non-directory count is the remainder, so 7 items with 2 directories gives 5.
    initFooterView(directoryCount, items.size - directoryCount)
}
