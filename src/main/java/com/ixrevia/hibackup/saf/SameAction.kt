/*
 * Declares the enum SameAction with three constants: Zero, One and Two.
 */
package com.ixrevia.hibackup.saf

enum class SameAction {
    Zero, One, Two
}
