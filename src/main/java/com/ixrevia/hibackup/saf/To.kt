package com.ixrevia.hibackup.saf

/**
 * Non is its own constant, distinct from null, and the declared order fixes ordinals.
 */
enum class To {
    Usb, Local, Non
}
