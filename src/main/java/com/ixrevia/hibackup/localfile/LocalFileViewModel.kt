/*
 * Backs a local file browser by holding the current folder, its listing and the selected items as
 * LiveData, and loading listings on the IO dispatcher. A CacheDataManager stack keeps earlier
 * listings with their scroll anchors: saveCache pushes the current folder before navigating, and
 * loadFile restores and pops the entry when that path is opened again, skipping the disk read.
 * initManager must run before loadFile or saveCache, because manager is lateinit. Selection is
 * kept in two places, each item's isSelect flag and selectFileItems, and both are updated
 * together. Rename and folder creation go through SAF/Documents helpers and report their results
 * by toast.
 */
package com.ixrevia.hibackup.localfile

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.ListLiveData
import com.ixrevia.hibackup.data.LocalFileItem
import com.ixrevia.hibackup.saf.CacheData
import com.ixrevia.hibackup.saf.CacheDataManager
import com.ixrevia.hibackup.saf.SAFManager
import com.ixrevia.hibackup.saf.SAFOpBoard
import com.ixrevia.hibackup.utils.DocumentsUtils
import com.ixrevia.hibackup.utils.FileUIState
import com.ixrevia.hibackup.utils.FileUtil
import com.ixrevia.hibackup.utils.RegexUtil
import com.ixrevia.hibackup.utils.StorageHelper
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.utils.getString
import com.socks.library.KLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocalFileViewModel : ViewModel() {
    var disk: String = LocalFileFragment.LOCAL
    var isAct = true
    var isEdit = MutableLiveData<Boolean>()
    var currentFile = MutableLiveData<File>()


    var fileItems = ListLiveData<LocalFileItem>()
    var selectFileItems = ListLiveData<LocalFileItem>()
    var type = MutableLiveData<String>()

    /**
     * offset, selectPos and position hold the scroll anchor and selected index; loadFile resets
     * them to 0, -1 and 0 unless a cached entry supplies values, and transFinish sets all three to
     * -1.
     */
    var offset = 0
    var selectPos = -1
    var position = 0

    var uiState = MutableLiveData<FileUIState>()
    /**
     * Set by initManager; any earlier access throws.
     */
    lateinit var manager: CacheDataManager<LocalFileItem>
    var newFileFolder = MutableLiveData<LocalFileItem>()

    /**
     * A null folder is ignored, which lets loadBack pass parentFile directly.
     */
    fun loadFile(file: File?) {
        if (file == null) return
        position = 0
        offset = 0
        selectPos = -1
        currentFile.value = file
        var count = 0
        // Restore a cached listing and drop it together with everything stacked above it
        for (cacheData in manager.dataStack) {
            if (currentFile.value?.path == cacheData.current.file.path) {
                position = cacheData.position
                offset = cacheData.offset
                selectPos = cacheData.selectItemPosition
                fileItems.value = cacheData.fileItems
                // Pops size − count entries; with three cached entries and a match on the second,
                // count is 1 and two entries are popped.
                for (i in count until manager.dataStack.size) {
                    manager.dataStack.pop()
                }
                KLog.i(
                    "UsbFileViewModel",
                    "取出：${cacheData.current.file.path}, ${fileItems.value!!.size}"
                )
                // A cache hit finishes synchronously, with no IO work.
                uiState.value = FileUIState.FINISH
                return
            }
            count++
        }
        uiState.value = FileUIState.LOADING
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // A null type is passed as "default".
                val list = LocalFileManger.getLocalFileList(file, type.value ?: "default")
                // Ignore results for a folder the user has already left
                if (file == currentFile.value) {
                    // postValue is used because this runs off the main thread.
                    fileItems.postValue(list)
                }
            }
        }
    }

    /**
     * Acts only on the first selected item; an empty name does nothing and leaves edit mode on.
     */
    fun rename(oldName: String, name: String) {
        if (name.isNotEmpty()) {
            val item = selectFileItems.value!!.getOrNull(0) ?: return
            val newer = File(item.file.parent, name)
            // Rejects a name that already exists in the same parent before calling SAFManager.
            if (newer.exists()) {
                ToastUtil.showShortToast(R.string.rename_fail)
            } else {
                val newFile =
                    SAFManager.rename(item.file, name)
                // A null result from SAFManager.rename counts as failure.
                if (newFile == null) {
                    ToastUtil.showShortToast(R.string.rename_fail)
                } else {
                    item.file = newFile
                    ToastUtil.showShortToast(R.string.rename_success)
                }
            }
            // Edit mode ends whether the rename succeeded or failed.
            isEdit.value = false
        }
    }

    fun transFinish() {
        selectPos = -1
        position = -1
        offset = -1
        // Drops items whose paths appear in SAFOpBoard.sucLocalItemList; the list is changed in
        // place, so dataChanged must follow to notify observers.
        fileItems.value!!.removeAll { item ->
            SAFOpBoard.sucLocalItemList.any { it.file.path == item.file.path }
        }
        fileItems.dataChanged()
    }

    fun loadCurrentFile() {
        loadFile(currentFile.value)
    }

    fun isRootNow(): Boolean {
        return currentFile.value?.absolutePath == LocalFileFragment.ROOT || currentFile.value?.absolutePath == StorageHelper.TFCARD
    }

    /**
     * At the root this does nothing; otherwise it loads the parent, which may be served from the
     * cache.
     */
    fun loadBack() = if (isRootNow()) {
    } else {
        loadFile(currentFile.value?.parentFile)
    }


    fun changeSelect(pos: Int) {
        // An out-of-range position is ignored.
        val file = fileItems.value!!.getOrNull(pos) ?: return
        if (file.isSelect) {
            file.isSelect = false
            selectFileItems.removeData(file)
        } else {
            file.isSelect = true
            selectFileItems.addData(file)
        }
    }


    fun selectAll() {
        fileItems.value!!.forEach {
            it.isSelect = true
        }
        // Clearing first keeps items that were already selected from being added twice.
        selectFileItems.value!!.clear()
        selectFileItems.addDataList(fileItems.value!!)
    }


    fun unSelectAll() {
        fileItems.value!!.forEach {
            it.isSelect = false
        }
        // A new list is assigned rather than cleared, so observers get a value change.
        selectFileItems.value = ArrayList()
    }

    fun saveCache(recyclerView: RecyclerView, selectPos: Int, currentFileItem: LocalFileItem?) {
        if (currentFileItem == null) return
        manager.pushData(CacheData<LocalFileItem>().apply {
            current = LocalFileItem().apply { file = this@LocalFileViewModel.currentFile.value }
            fileItems = ArrayList()
            // The listing is copied into a new list, so later edits to fileItems do not alter the
            // cached entry; the items themselves are shared.
            fileItems.addAll(this@LocalFileViewModel.fileItems.value!!)
            val lastViews = recyclerView.layoutManager as LinearLayoutManager
            // When the list shows no children, position and offset keep CacheData's defaults;
            // offset is the first child's top, which is negative when it is partly scrolled off.
            lastViews.getChildAt(0)?.let {
                position = lastViews.getPosition(it)
                offset = it.top
            }
            this.selectItemPosition = selectPos
        })

    }

    fun initManager() {
        // "choose_path" uses its own cache instance, and the stack is cleared so no stale entries
        // survive.
        manager = if (type.value == "choose_path") CacheDataManager.getLocalChoosePathIns() else CacheDataManager.getLocalIns()
        manager.clearData()
    }

    fun createFolder(newName: String?) {
        when {
            TextUtils.isEmpty(newName) -> {
                ToastUtil.showShortToast(R.string.name_not_null)
                return
            }
            // Checks run in order: empty, longer than 64 characters, regex match, then a leading
            // dot.
            newName!!.length > 64 -> {
                ToastUtil.showShortToast(R.string.tip_create_folder)
                return
            }
            RegexUtil.isReName(newName) -> {
                ToastUtil.showShortToast(getString(R.string.name_tip) + RegexUtil.rename)
                return
            }
        }
        val myKey = newName!!.substring(0, 1)
        // Rejects names such as ".git".
        if (myKey == ".") {
            ToastUtil.showShortToast(R.string.rename_no_point)
            return
        }
        val newFile = FileUtil.createNewFile(currentFile.value?.path, newName)
        // On success the new folder goes to the top of the listing and is also emitted through
        // newFileFolder.
        if (DocumentsUtils.mkdirs(HSApplication.mContext, newFile)) {
            val fileItem = LocalFileItem().apply { file = newFile }
            fileItems.value!!.add(0, fileItem)
            fileItems.dataChanged()
            newFileFolder.value = fileItem
        } else {
            ToastUtil.showShortToast(getString(R.string.create_folder_fail))
        }

    }

    companion object {
        const val TAG = "LocalFileViewModel"
    }


}
