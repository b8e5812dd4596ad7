package com.ixrevia.hibackup.saf

import com.ixrevia.hibackup.data.USBFileItem

// Sort key that places directories before files.
object UsbNotDirectoryKey : (USBFileItem) -> Comparable<*> {
    override fun invoke(item: USBFileItem): Comparable<*> {
        // Booleans sort false before true, so a directory (false) precedes a file (true).
        return !item.isDirectory
    }
}
