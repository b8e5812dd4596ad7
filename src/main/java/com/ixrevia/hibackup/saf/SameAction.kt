package com.ixrevia.hibackup.saf

/**
 * Callers may rely on ordinals, and reordering Zero, One, Two changes them.
 */
enum class SameAction {
    Zero, One, Two
}
