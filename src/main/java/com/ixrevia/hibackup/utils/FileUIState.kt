/*
 * Declares ten plain constants with no fields, values or logic attached.
 */
package com.ixrevia.hibackup.utils

enum class FileUIState {
	LOADING, FINISH, FAIL, EMPTY, NO_AUTH, NONE, NO_USB, USB_NOT_KNOW, WAIT, REACH
}
