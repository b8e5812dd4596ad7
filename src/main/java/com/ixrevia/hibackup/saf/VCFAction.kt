/*
 * Declares two plain constants, Skip and Merge, with no fields or behavior.
 */
package com.ixrevia.hibackup.saf

enum class VCFAction {

	Skip,

	Merge

}
