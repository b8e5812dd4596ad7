/*
 * Declares the enum To with three constants: Usb, Local and Non.
 */
package com.ixrevia.hibackup.saf

enum class To {
    Usb, Local, Non
}
