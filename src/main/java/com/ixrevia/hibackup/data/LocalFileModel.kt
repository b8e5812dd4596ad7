/*
 * ViewModel for a file screen that holds two observable values: the UI state and the items the
 * user has chosen.
 */
package com.ixrevia.hibackup.data

import androidx.lifecycle.MutableLiveData

import com.ixrevia.hibackup.utils.FileUIState

class LocalFileModel : BaseViewModel() {

    /**
     * ui state
     */
    var uiState: MutableLiveData<FileUIState> = MutableLiveData()

    /**
     * selected items
     */
    var selectItems: ChooseItemLiveData = ChooseItemLiveData()
}
