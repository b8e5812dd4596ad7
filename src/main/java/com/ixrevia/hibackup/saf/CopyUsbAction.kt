/*
 * Suspends on TransDialogUtil.getVCFAction with the given file and activity, and returns its
 * result unchanged.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity

import java.io.File

suspend fun SAFManager.copyUsbAction(file: File, activity: Activity) =
    TransDialogUtil.getVCFAction(file, activity)
