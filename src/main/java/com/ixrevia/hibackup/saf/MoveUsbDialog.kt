/*
 * Shows the given view through DialogUtil.showDialogNotBack, exactly as copyUsbDialog does, and
 * returns that Dialog.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity
import android.app.Dialog
import android.view.View

import com.ixrevia.hibackup.utils.DialogUtil

fun SAFManager.moveUsbDialog(activity: Activity, view: View): Dialog =
    DialogUtil.showDialogNotBack(activity, view)
