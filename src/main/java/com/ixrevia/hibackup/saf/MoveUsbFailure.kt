/*
 * Dismisses the passed dialog, then shows a short toast with the merge_fail string.
 */
package com.ixrevia.hibackup.saf

import android.app.Dialog

import com.ixrevia.hibackup.R
import com.ixrevia.hibackup.utils.ToastUtil

fun SAFManager.moveUsbFailure(it: Dialog) {
    it.dismiss()
    ToastUtil.showShortToast(R.string.merge_fail)
}
