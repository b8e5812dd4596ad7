package com.ixrevia.hibackup.saf

/**
 * Names a file operation: Add, Delete, Copy, Move or Non.
 */
enum class Op {
    Add,
    Delete,
    Copy,
    Move,
    Non
}
