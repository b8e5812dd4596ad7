package com.ixrevia.hibackup.saf

/**
 * Only two actions exist, so a branch over Skip and Merge covers all cases.
 */
enum class VCFAction {

	Skip,

	Merge

}
