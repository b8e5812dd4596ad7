/*
 * Loads local documents, sorts them by file extension into word, spreadsheet, presentation, PDF
 * and text lists, and builds the category tabs and selection counters the UI observes. loadData
 * fetches the list through LocalDataHelper on a background executor and publishes the results
 * through LiveData; getDocTypeAndData does the same sorting on a list the caller already holds.
 * Both clear every per-type list and typeArray before refilling them, so each call replaces the
 * earlier results. The companion ids ALL to TXT tag both the DocType tabs and the fileType value.
 */
package com.ixrevia.hibackup.localfile.vm

import android.os.AsyncTask

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.application.HSApplication
import com.ixrevia.hibackup.data.BaseViewModel
import com.ixrevia.hibackup.data.HSFileItem
import com.ixrevia.hibackup.localfile.LocalDataHelper
import com.ixrevia.hibackup.localfile.bean.DocType
import com.ixrevia.hibackup.utils.FileUIState
import com.ixrevia.hibackup.utils.getString

import kotlinx.coroutines.launch

class LocalDocAndMusicVM : BaseViewModel() {
    /**
     * Set to LOADING when loadData starts, then EMPTY, FINISH or FAIL.
     */
    var uiState = MutableLiveData<FileUIState>()

    var allItems = MutableLiveData<ArrayList<HSFileItem>>()

    /**
     * Holds one of the companion ids; both loaders reset it to ALL.
     */
    var fileType = MutableLiveData<Int>()
    //全部文件数组
    var allDocItems = ArrayList<HSFileItem>()

    //文档数组
    var docItems = ArrayList<HSFileItem>()

    //表格数组
    var xlsItems = ArrayList<HSFileItem>()

    //演示文档
    var pptItems = ArrayList<HSFileItem>()

    //PDF文件
    var pdfItems = ArrayList<HSFileItem>()

    //TXT文件
    var txtItems = ArrayList<HSFileItem>()

    var typeArray = ArrayList<DocType>()

    /**
     * getDocTypeAndData resets these plain counters, while loadData resets the LiveData counters
     * below; neither method touches the other set.
     */
    var allSelectedNum = 0

    var docSelectedNum = 0
    var xlsSelectedNum = 0
    var pptSelectedNum = 0
    var pdfSelectedNum = 0
    var txtSelectedNum = 0

    //选中数量
    var allSelectedNumber = MutableLiveData<Int>()

    var docSelectedNumber = MutableLiveData<Int>()
    var xlsSelectedNumber = MutableLiveData<Int>()
    var pptSelectedNumber = MutableLiveData<Int>()
    var pdfSelectedNumber = MutableLiveData<Int>()
    var txtSelectedNumber = MutableLiveData<Int>()

    /**
     * 加载文件数据
     * @param from Int 请求来源
     */
    fun loadData(from: Int) {
        viewModelScope.launch {
            try {
                uiState.value = FileUIState.LOADING
                // The helper is configured and its callback registered before executeOnExecutor
                // starts it on the AsyncTask thread pool, so the callback is in place when the
                // list arrives.
                LocalDataHelper.getHelper().run {
                    init(HSApplication.mContext, LocalDataHelper.DataType.DOCUMNET)
                    setGetFileList { data ->
                        // The per-type lists and typeArray are cleared first, so a second load
                        // rebuilds them rather than adding duplicates.
                        docItems.clear()
                        xlsItems.clear()
                        pptItems.clear()
                        pdfItems.clear()
                        txtItems.clear()
                        typeArray.clear()
                        if (!data.isNullOrEmpty()) {
                            for (item in data) {
                                // Takes the text after the last dot, lowercased, so Report.DOCX
                                // gives docx. A name without a dot gives the whole name, which
                                // matches no branch. Such files, and files with other extensions,
                                // stay only in the full list.
                                val fileType =
                                    item.fileName.substring(item.fileName.lastIndexOf(".") + 1)
                                        .lowercase()
                                when (fileType) {
                                    "doc", "docx" -> docItems.add(item)
                                    "xls", "xlsx" -> xlsItems.add(item)
                                    "ppt", "pptx" -> pptItems.add(item)
                                    "pdf" -> pdfItems.add(item)
                                    "txt" -> txtItems.add(item)
                                }
                            }

                        }
                        //根据是否有文件来添加分类标签
                        typeArray.add(
                            DocType(
                                getString(R.string.all),
                                ALL
                            )
                        )
                        // ALL is always the first tab. Each type tab follows in the fixed order
                        // DOC, XLS, PPT, PDF, TXT, but only when files of that type exist; a
                        // folder holding only PDFs and TXTs gives ALL, PDF, TXT.
                        if (docItems.isNotEmpty()) {
                            typeArray.add(
                                DocType(
                                    "DOC",
                                    DOC
                                )
                            )
                        }
                        if (xlsItems.isNotEmpty()) {
                            typeArray.add(
                                DocType(
                                    "XLS",
                                    XLS
                                )
                            )
                        }
                        if (pptItems.isNotEmpty()) {
                            typeArray.add(DocType("PPT", PPT))
                        }
                        if (pdfItems.isNotEmpty()) {
                            typeArray.add(DocType("PDF", PDF))
                        }
                        if (txtItems.isNotEmpty()) {
                            typeArray.add(DocType("TXT", TXT))
                        }
                        allSelectedNumber.value = 0
                        docSelectedNumber.value = 0
                        xlsSelectedNumber.value = 0
                        pptSelectedNumber.value = 0
                        pdfSelectedNumber.value = 0
                        txtSelectedNumber.value = 0
                        // allItems carries the unfiltered list, including files with unrecognised
                        // extensions.
                        allItems.value = data
                        // An empty list stops here with EMPTY and leaves fileType unchanged.
                        if (allItems.value!!.isEmpty()) {
                            uiState.value = FileUIState.EMPTY
                            return@setGetFileList
                        }
                        // Qualified because the loop's local fileType shadows this LiveData
                        // property.
                        this@LocalDocAndMusicVM.fileType.value = ALL
                        uiState.value = FileUIState.FINISH
                    }
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                uiState.value = FileUIState.FAIL
            }

        }
    }

    /**
     * 根据不同的文件分类获取对应的数据
     * @param list List<HSFileItem>
     */
    fun getDocTypeAndData(list: List<HSFileItem>) {
        // Unlike loadData, this fills allDocItems with the given list and resets the plain Int
        // counters rather than the LiveData ones. It also reports FINISH even for an empty list,
        // in which case typeArray holds only ALL.
        docItems.clear()
        xlsItems.clear()
        pptItems.clear()
        pdfItems.clear()
        txtItems.clear()
        typeArray.clear()
        allDocItems.clear()
        if (list.isNotEmpty()) {
            for (item in list) {
                // Uses the same extension rule as loadData: the text after the last dot,
                // lowercased.
                when (item.fileName.substring(item.fileName.lastIndexOf(".") + 1)
                    .lowercase()) {
                    "doc", "docx" -> docItems.add(item)
                    "xls", "xlsx" -> xlsItems.add(item)
                    "ppt", "pptx" -> pptItems.add(item)
                    "pdf" -> pdfItems.add(item)
                    "txt" -> {
                        txtItems.add(item)
                    }
                }
            }
        }
        typeArray.add(
            DocType(
                getString(R.string.all),
                ALL
            )
        )
        if (docItems.isNotEmpty()) {
            typeArray.add(
                DocType(
                    "DOC",
                    DOC
                )
            )
        }
        if (xlsItems.isNotEmpty()) {
            typeArray.add(
                DocType(
                    "XLS",
                    XLS
                )
            )
        }
        if (pptItems.isNotEmpty()) {
            typeArray.add(DocType("PPT", PPT))
        }
        if (pdfItems.isNotEmpty()) {
            typeArray.add(DocType("PDF", PDF))
        }
        if (txtItems.isNotEmpty()) {
            typeArray.add(DocType("TXT", TXT))
        }
        allDocItems.addAll(list)
        allSelectedNum = 0
        docSelectedNum = 0
        xlsSelectedNum = 0
        pptSelectedNum = 0
        pdfSelectedNum = 0
        txtSelectedNum = 0
        fileType.value = ALL
        uiState.value = FileUIState.FINISH
    }


    /**
     * Category ids 1 to 6, used as DocType ids and as fileType values.
     */
    companion object {
        const val ALL = 1
        const val DOC = 2
        const val XLS = 3
        const val PPT = 4
        const val PDF = 5
        const val TXT = 6
    }
}
