/*
 * Counts the directory entries in a USB file listing; an empty list gives 0.
 */
package com.ixrevia.hibackup.saf

import com.ixrevia.hibackup.data.USBFileItem

fun countDirectories(items: List<USBFileItem>): Int {
    return items.count { it.isDirectory }
}
