/*
 * A top-level suspend function that gives the same result for two USB documents as
 * StartCopyUsbToUsbSameAction.resolve.
 */
package com.ixrevia.hibackup.saf

import android.app.Activity

import androidx.documentfile.provider.DocumentFile

import com.ixrevia.hibackup.data.USBFileItem

suspend fun startMoveUsbToUsbSameAction(opFile: USBFileItem, child: DocumentFile, activity: Activity) = TransDialogUtil.getSameAction(FileWrap(null,opFile.usbFile), FileWrap(null, child), activity)
