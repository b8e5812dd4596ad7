/*
 * Collects the video files of the fragment's current listing into the shared
 * HSApplication.fileItems and starts the video player on them, with the source and start index as
 * intent extras.
 */
package com.ixrevia.hibackup.localfile

import android.content.Intent
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.player.VideoPlayerActivity
import com.ixrevia.hibackup.saf.FileIconConverter
import com.ixrevia.hibackup.saf.From
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LocalFileFragment.openVideoPlayer(fileItem: LocalFileItem) {
    val intent = Intent(activity, VideoPlayerActivity::class.java)
    // Cleared first so no earlier playlist remains.
    HSApplication.fileItems.clear()
    intent.putExtra("from", From.Local)
    withContext(Dispatchers.Default) {
        viewModel.fileItems.value!!.forEach {
            if (it == fileItem) {
                if (FileIconConverter.isVideo(it.file.name)) {
                    val item = changeToFileItem(it)
                    HSApplication.fileItems.add(item)
                }
                // Read right after the clicked file is added, so the second video gives index 1.
                intent.putExtra("index", HSApplication.fileItems.size - 1)
            } else if (FileIconConverter.isVideo(it.file.name)) {
                val item = changeToFileItem(it)
                HSApplication.fileItems.add(item)
            }
        }
    }
    startActivity(intent)
}
