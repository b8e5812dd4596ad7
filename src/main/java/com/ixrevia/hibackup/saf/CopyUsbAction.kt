package com.ixrevia.hibackup.saf

import android.app.Activity

import java.io.File

/**
 * Must run inside a coroutine; copy and move share this same action.
 */
suspend fun SAFManager.copyUsbAction(file: File, activity: Activity) =
    TransDialogUtil.getVCFAction(file, activity)
