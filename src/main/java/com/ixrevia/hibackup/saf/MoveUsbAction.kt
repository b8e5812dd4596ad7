package com.ixrevia.hibackup.saf

import android.app.Activity

import java.io.File

/**
 * Must run inside a coroutine; identical to copyUsbAction, which calls the same method.
 */
suspend fun SAFManager.moveUsbAction(file: File, activity: Activity) =
    TransDialogUtil.getVCFAction(file, activity)
