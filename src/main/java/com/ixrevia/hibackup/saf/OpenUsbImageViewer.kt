/*
 * Adds the image files of the current USB listing to the shared image source and records the
 * tapped file's position there. It then opens the image viewer. A loading indicator covers the
 * scan, which runs off the main thread.
 */
package com.ixrevia.hibackup.saf

import android.content.Intent
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.image.UsbImageActivity
import com.ixrevia.hibackup.image.UsbImageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UsbFileFragment.openUsbImageViewer(fileItem: USBFileItem) {
    showLoading()
    withContext(Dispatchers.Default) {
        for (item in viewModel.fileItems.value!!) {
            if (FileIconConverter.isImage(item.usbFile.name)) {
                UsbImageManager.source.add(item)
            }
            if (item == fileItem) {
                // Index is the last position in source when the tapped item is reached, e.g.
                // [image, doc, image] tapping the last gives 1.
                UsbImageManager.index = UsbImageManager.source.size - 1
            }
        }
    }
    hideLoading()
    val intent = Intent(activity, UsbImageActivity::class.java)
    startActivity(intent)
}
