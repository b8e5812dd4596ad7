/*
 * Browses USB storage through SAF document files: it picks a starting folder, lists folder
 * contents off the main thread, and keeps selection and edit state for creating and renaming
 * entries. Navigation relies on a CacheDataManager stack. saveCache pushes the current folder's
 * items and scroll state before descending, and loadFile restores a folder found on that stack and
 * pops it along with the entries above it. initManager must run before loadFile because manager is
 * lateinit; load, changePath and the root loaders call it, and it empties the stack. With more
 * than one USB volume, a partition list is shown instead of a folder.
 */
package com.ixrevia.hibackup.saf

import android.text.TextUtils
import android.view.View
import androidx.documentfile.provider.DocumentFile
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.data.ListLiveData
import com.ixrevia.hibackup.data.USBFileItem
import com.ixrevia.hibackup.utils.FileUIState
import com.ixrevia.hibackup.utils.RegexUtil
import com.ixrevia.hibackup.utils.ToastUtil
import com.ixrevia.hibackup.utils.ToolUtils
import com.ixrevia.hibackup.utils.getPartOf
import com.ixrevia.hibackup.utils.getString
import com.socks.library.KLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsbFileViewModel : ViewModel() {
    //type的值包含: "upload_choose_path","choose_path"
    var type = MutableLiveData<String>()

    var uiState = MutableLiveData<FileUIState>()
    var isAct = true


    /**
     * Scroll and selection state for the current list: reset by loadFile, filled from a cache
     * entry on return, and set to -1 by transFinish.
     */
    var position = 0
    var offset = 0
    var selectPos = -1

    lateinit var manager: CacheDataManager<USBFileItem>

    /**
     * Upload path choosing opens SAFOpBoard.usbTargetPath; otherwise a pending
     * UsbFileFragment.target wins over the volume root.
     */
    fun load() {
        if (type.value == "upload_choose_path") {
            loadTargetRoot(SAFOpBoard.usbTargetPath)
        } else if (UsbFileFragment.target != null) {
            changePath(UsbFileFragment.target)
        } else loadRoot()

    }

    fun changePath(file: DocumentFile?) {
        initManager()
        loadTargetRoot(file)
        // Cleared so that a later load falls back to the root instead of reopening this folder.
        UsbFileFragment.target = null
    }

    private fun loadRoot() {
        initManager()
        if (SAFHelper.usbList.isEmpty()) {
            uiState.value = FileUIState.NO_USB
            return
        }

        partList.value = SAFHelper.usbList

        // Several volumes show the partition list without loading any folder; a single volume has
        // its root loaded directly.
        if (SAFHelper.usbList.size > 1) {
            KLog.i(TAG, "loadRoot : " + showPartitionList.value)
            showPartitionList.value = true
            uiState.value = FileUIState.FINISH
        } else {
            curPart.value = partList.value?.getOrNull(0)
            showPartitionList.value = false
            loadFile(curPart.value?.rootUri)
        }
    }

    /**
     * An empty name returns at once and leaves edit mode on; otherwise only the first selected
     * item is renamed, and edit mode ends whether or not the rename succeeds.
     */
    fun rename(oldName: String, name: String) {
        if (name.isNotEmpty()) {
            //fixme 一个一个重命名
            val selectFileItem = selectFileItems.value?.getOrNull(0)
            selectFileItem ?: return
            val file: DocumentFile = selectFileItem.usbFile
            if (SAFManager.rename(file, name)) {
                //修改当前的文件夹名称
                selectFileItem.name = name
                // path is read again from the document's uri after the rename rather than built
                // from the new name.
                selectFileItem.path = file.uri.toString()
                ToastUtil.showShortToast(R.string.rename_success)
            } else ToastUtil.showShortToast(R.string.rename_fail)

            isEdit.value = false
        }
    }

    private fun loadTargetRoot(usbFile: DocumentFile?) {
        initManager()
        if (SAFHelper.usbList.isEmpty()) {
            uiState.value = FileUIState.NO_USB
            return
        }
        // A null target returns after initManager has already cleared the cache, leaving uiState
        // unchanged.
        usbFile ?: return

        partList.value = SAFHelper.usbList

        // The partition comes from getPartOf for this document, not from the first volume as in
        // loadRoot.
        curPart.value = getPartOf(usbFile)
        showPartitionList.value = false
        loadFile(usbFile)
    }

    fun hasPartition(): Boolean {
        return SAFHelper.usbList.size > 1
    }

    var fileItems: ListLiveData<USBFileItem> = ListLiveData()
    var isEdit = MutableLiveData<Boolean>()

    //选择文件和文件夹
    var selectFileItems = ListLiveData<USBFileItem>()

    //多个分区-USB分区文件列表
    var partList = ListLiveData<SAFHelper.USBState>()
    var showPartitionList = MutableLiveData<Boolean>()

    var currentFile = MutableLiveData<DocumentFile>()
    var curPart = MutableLiveData<SAFHelper.USBState>()

    /**
     * 加载点击的文件夹
     */
    fun loadFile(usbFile: DocumentFile?) {
        usbFile ?: return
        KLog.i(TAG, "loadFile : " + usbFile.uri.path)
        position = 0
        offset = 0
        selectPos = -1
        if (showPartitionList.value == true) showPartitionList.value = false

        currentFile.value = usbFile

        // Entries are matched by uri path rather than by object. For a stack of 3 entries matched
        // at index 1, 3 - 1 = 2 pops remove the matched entry and the one above it, leaving index
        // 0.
        for ((index, cacheData) in manager.dataStack.withIndex()) {

            if (currentFile.value?.uri?.path == cacheData.current.usbFile.uri.path) {
                position = cacheData.position
                offset = cacheData.offset
                selectPos = cacheData.selectItemPosition

                fileItems.value = cacheData.fileItems

                repeat(manager.dataStack.size - index) {
                    manager.dataStack.pop()
                }
                KLog.i(
                    TAG,
                    "取出：" + cacheData.current.usbFile.uri.path + ", " + fileItems.value!!.size
                )
                uiState.value = FileUIState.FINISH
                return
            }

        }
        uiState.value = FileUIState.LOADING
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // An unset type is passed as "default".
                val usbFileList = SAFManager.getUsbFileList(usbFile, type.value ?: "default")
                // Results are posted only if no other folder was opened while listing, so a slow
                // listing cannot overwrite a newer one.
                if (usbFile == currentFile.value)
                    fileItems.postValue(usbFileList)
            }
        }
    }

    //缓存当前页面数据position和offset
    fun saveCache(recyclerView: RecyclerView, selectPos: Int, currentFileItem: USBFileItem?) {
        // Without a current item nothing is pushed. The cached list is a new ArrayList holding the
        // same item objects.
        currentFileItem ?: return
        val cacheData = CacheData<USBFileItem>()
        var fileItem = USBFileItem()
        fileItem.usbFile = currentFile.value
        cacheData.current = fileItem
        cacheData.fileItems = ArrayList()
        cacheData.fileItems.addAll(fileItems.value!!)

        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        // selectPos 0 stores the top of the list. Otherwise the first attached child gives its
        // adapter position and pixel top, so the list can be scrolled back to the same spot.
        val itemView: View? = if (selectPos == 0) {
            cacheData.position = 0
            cacheData.offset = 0
            null
        } else layoutManager.getChildAt(0)

        if (itemView != null) {
            cacheData.position = layoutManager.getPosition(itemView)
            cacheData.offset = itemView.top
        }

        cacheData.selectItemPosition = selectPos

        manager.pushData(cacheData)
    }

    /**
     * With several volumes, "root" means the partition list is showing; with one volume, it means
     * the current document has no parent.
     */
    fun isRootNow(): Boolean {
        return if (SAFHelper.usbList.size > 1) showPartitionList.value == true
        else currentFile.value?.parentFile == null
    }

    /**
     * At a volume root with several volumes this returns to the partition list; with one volume it
     * does nothing.
     */
    fun loadBack() {
        if (currentFile.value?.parentFile != null) {
            loadFile(currentFile.value?.parentFile)
        } else if (SAFHelper.usbList.size > 1) {
            showPartitionList.value = true
        }
    }

    /**
     * 选择模式下，选择Item
     * 则，selectFileItems中有已选的内容
     */
    fun changeSelect(pos: Int) {
        // An out-of-range pos is ignored. changedPos lets observers refresh just the toggled row.
        val check: USBFileItem = fileItems.value!!.getOrNull(pos) ?: return
        if (check.isSelect) {
            check.isSelect = false
            fileItems.changedPos = pos
            selectFileItems.removeData(check)
        } else {
            check.isSelect = true
            fileItems.changedPos = pos
            selectFileItems.addData(check)
        }
    }

    fun selectAll() {
        for (backupFileItem in fileItems.value!!) backupFileItem.isSelect = true
        // Cleared before adding so that repeated calls do not duplicate entries.
        selectFileItems.value!!.clear()
        selectFileItems.addDataList(fileItems.value)
    }

    fun unSelectAll() {
        fileItems.value?.let {
            for (backupFileItem in it) backupFileItem.isSelect = false
        }
        selectFileItems.value = ArrayList()
    }

    /**
     * Marks the stored positions invalid and removes the items listed as successfully transferred.
     */
    fun transFinish() {
        selectPos = -1
        position = -1
        offset = -1
        fileItems.value!!.removeAll(SAFOpBoard.sucUsbItemList)
        fileItems.dataChanged()
    }

    var newFileFolder = MutableLiveData<USBFileItem>()

    /***
     * 创建新的文件夹
     */
    fun createFolder(newName: String?) {
        // Checks run in order: empty, longer than 64 characters, rejected by RegexUtil.isReName,
        // then a leading dot; the first failure shows a toast and stops.
        if (TextUtils.isEmpty(newName)) {
            ToastUtil.showShortToast(R.string.name_not_null)
            return
        }
        if (newName!!.length > 64) {
            ToastUtil.showShortToast(R.string.tip_create_folder)
            return
        }

        if (RegexUtil.isReName(newName)) {
            ToastUtil.showShortToast(getString(R.string.name_tip) + RegexUtil.rename)
            return
        }
        // substring(0, 1) cannot fail here because the empty case already returned.
        if (newName.substring(0, 1) == ".") {
            ToastUtil.showShortToast(R.string.rename_no_point)
            return
        }

        val dir = currentFile.value ?: return

        val createNewFolder = SAFManager.createNewFolder(dir, newName)

        if (createNewFolder == null)
            ToastUtil.showShortToast(getString(R.string.create_folder_fail))
        else {
            val fileItem = USBFileItem()
            fileItem.usbFile = createNewFolder
            fileItem.name = createNewFolder.name ?: ""
            fileItem.pinyinName = ToolUtils.getPingYin(fileItem.name)
            fileItem.lastModified = createNewFolder.lastModified()
            fileItem.setIsDirectory(createNewFolder.isDirectory)
            fileItem.length = createNewFolder.length()
            fileItem.path = createNewFolder.uri.toString()


            //添加到第一个
            fileItems.value!!.add(0, fileItem)
            fileItems.dataChanged()
            newFileFolder.value = fileItem
        }
    }

    /**
     * The "choose_path" type keeps its own cache instance apart from normal browsing; either way
     * the cache starts empty.
     */
    private fun initManager() {
        manager = if (type.value == "choose_path") CacheDataManager.getUsbChoosePathIns()
        else CacheDataManager.getUsbIns()

        manager.clearData()

    }

    var renameResult = MutableLiveData<Boolean>()

    companion object {
        const val TAG = "UsbFileViewModel"
    }
}
