/*
 * Names where files come from: Usb, Local or Non.
 */
package com.ixrevia.hibackup.saf

enum class From {
    Usb,
    Local,
    Non
}
