/*
 * Shares a local item list and index across the process; clean empties only the list.
 */
package com.ixrevia.hibackup.image

import com.ixrevia.hibackup.data.HSFileItem

object LocalImageManager {
    var source: MutableList<HSFileItem> = mutableListOf()
    var index: Int = 0
    fun clean() {
        source = mutableListOf()
    }
}
