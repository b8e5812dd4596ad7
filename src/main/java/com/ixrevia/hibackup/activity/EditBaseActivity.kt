package com.ixrevia.hibackup.activity

import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * A top-bar screen holding a form, whose right button shows by its colour whether it can be sent.
 */
open class EditBaseActivity : BaseActivity() {

    fun setRightBtnColor(@ColorRes color: Int) {
        topBarRight?.setTextColor(ContextCompat.getColor(this, color))
    }
}
