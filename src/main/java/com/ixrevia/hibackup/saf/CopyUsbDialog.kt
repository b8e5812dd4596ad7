/*
 * Shows the given view through DialogUtil.showDialogNotBack and returns the resulting Dialog to
 * the caller.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.app.Dialog
import android.view.View

import com.ixrevia.hibackup.utils.DialogUtil

fun SAFManager.copyUsbDialog(activity: Activity, view: View): Dialog =
    DialogUtil.showDialogNotBack(activity, view)
