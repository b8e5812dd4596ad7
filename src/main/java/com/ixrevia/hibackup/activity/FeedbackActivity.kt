package com.ixrevia.hibackup.activity

/**
 * Top-level constant, visible to every class in this package.
 */
const val MAXNUM = 240
