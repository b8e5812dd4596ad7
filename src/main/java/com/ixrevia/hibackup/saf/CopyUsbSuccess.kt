/*
 * Dismisses the passed dialog first, then shows a short toast with the merge_suc string.
 */
package com.ixrevia.hibackup.saf

import android.app.Dialog

import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.ToastUtil

fun SAFManager.copyUsbSuccess(it: Dialog) {
    it.dismiss()
    ToastUtil.showShortToast(R.string.merge_suc)
}
