/*
 * Maps each USBFileItem to its pinyinName as a Comparable key, so ordering by it follows that
 * value's natural comparison.
 */
package com.ixrevia.hibackup.saf

import com.ixrevia.hibackup.data.USBFileItem

object UsbPinyinKey : (USBFileItem) -> Comparable<*> {
    override fun invoke(item: USBFileItem): Comparable<*> {
        return item.pinyinName
    }
}
