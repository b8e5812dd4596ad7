/*
 * Shares a USB item list and index across the process; clean empties only the list.
 */
package com.ixrevia.hibackup.image

import com.ixrevia.hibackup.data.USBFileItem

object UsbImageManager {
    var source: ArrayList<USBFileItem> = arrayListOf()
    var index: Int = 0
    fun clean() {
        source = arrayListOf()
    }
}
