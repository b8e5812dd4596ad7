/*
 * Pairs a problem's name with whether it is currently selected.
 */
package com.ixrevia.hibackup.feedback.bean

data class ProblemBean(var problemName: String, var selected:Boolean)
