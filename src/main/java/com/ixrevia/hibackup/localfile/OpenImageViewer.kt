/*
 * Fills LocalImageManager.source with the image files of the fragment's current listing, points
 * its index at the clicked file, then opens the image activity, which gets the images through that
 * shared manager rather than intent extras.
 */
package com.ixrevia.hibackup.localfile

import android.content.Intent
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.image.LocalImageActivity
import com.ixrevia.hibackup.image.LocalImageManager
import com.ixrevia.hibackup.saf.FileIconConverter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LocalFileFragment.openImageViewer(fileItem: LocalFileItem) {
    withContext(Dispatchers.Default) {
        // Walks the list in display order on a background dispatcher, so the viewer keeps that
        // order.
        viewModel.fileItems.value!!.forEach {
            if (it == fileItem) {
                if (FileIconConverter.isImage(it.file.name)) {
                    val item = HSFileItem()
                    item.filePath = it.file.path
                    item.fileName = it.file.name
                    LocalImageManager.source.add(item)
                }
                // Set right after the clicked image is added, so the first image gives index 0.
                LocalImageManager.index = LocalImageManager.source.size - 1
            } else if (FileIconConverter.isImage(it.file.name)) {
                val item = HSFileItem()
                item.filePath = it.file.path
                item.fileName = it.file.name
                LocalImageManager.source.add(item)
            }
        }
    }
    val intent = Intent(activity, LocalImageActivity::class.java)
    startActivity(intent)
}
