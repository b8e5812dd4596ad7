/*
 * Builds a global audio playlist from the music files in the current USB listing and opens the
 * audio player. The tapped file's position in that playlist is passed as the "index" extra. The
 * listing is scanned off the main thread.
 */
package com.ixrevia.hibackup.saf

import android.content.Intent
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.player.AudioPlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun UsbFileFragment.openUsbAudioPlayer(fileItem: USBFileItem) {
    val intent = Intent(activity, AudioPlayerActivity::class.java)
    // 待播放文件列表放在全局变量中
    HSApplication.fileItems.clear()
    // 播放列表位置只按同类文件计数
    withContext(Dispatchers.Default) {
        // The !! throws if the listing has not been loaded yet.
        for (item in viewModel.fileItems.value!!) {
            if (FileIconConverter.isMusic(item.name)) {
                HSApplication.fileItems.add(changeToFileItem(item))
            }
            // Index counts only music files added so far, e.g. [song, photo, song] tapping the
            // third gives 1; a non-music item gets the last music index before it, or -1.
            if (item == fileItem) {
                intent.putExtra(
                    "index",
                    HSApplication.fileItems.size - 1
                )
            }
        }
    }
    intent.putExtra("from", From.Usb)
    startActivity(intent)
}
