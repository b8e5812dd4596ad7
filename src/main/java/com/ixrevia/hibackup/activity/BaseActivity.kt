/*
 * Gives each subclass screen a shared top bar made of three TextViews looked up from its layout: a
 * left button that finishes the screen by default, a centred title, and a right button that does
 * nothing until a subclass overrides its hook. initBaseActivity binds the views, sends both clicks
 * to the overridable hooks and sets the starting state, which is a back icon on the left and a
 * hidden right button. Later setLeftBtn and setRightBtn calls replace that state. Every setter
 * goes through the nullable fields, so on a layout without these ids they do nothing.
 */
package com.ixrevia.hibackup.activity

import android.view.View
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.ixrevia.hibackup.R

/**
 * Screens with the common top bar (layout include_top_bar): a left button, a centred title and a
 * right button. Call initBaseActivity() after setContentView.
 */
open class BaseActivity : AppCompatActivity() {
    private var topBarLeft: TextView? = null
    private var topBarTitle: TextView? = null
    protected var topBarRight: TextView? = null

    fun initBaseActivity() {
        topBarLeft = findViewById(R.id.top_bar_left)
        topBarTitle = findViewById(R.id.top_bar_title)
        topBarRight = findViewById(R.id.top_bar_right)
        topBarLeft?.setOnClickListener { onTopBarClickLeft() }
        topBarRight?.setOnClickListener { onTopBarClickRight() }
        setLeftBtn(R.mipmap.white_back, 0)
        setRightBtn(0, 0)
    }

    fun setCenterTitle(title: String?) {
        topBarTitle?.text = title
    }

    fun setCenterTitle(@StringRes title: Int) {
        topBarTitle?.setText(title)
    }

    /** icon or text 0 means none; (0, 0) hides the button. */
    fun setLeftBtn(@DrawableRes icon: Int, @StringRes text: Int) {
        setButton(topBarLeft, icon, text)
    }

    /** icon or text 0 means none; (0, 0) hides the button. */
    fun setRightBtn(@DrawableRes icon: Int, @StringRes text: Int) {
        setButton(topBarRight, icon, text)
    }

    fun setRightVisible(visibility: Int) {
        topBarRight?.visibility = visibility
    }

    fun setRightEnabled(enabled: Boolean) {
        topBarRight?.isEnabled = enabled
        // A disabled button is also drawn at 40% opacity, and enabling it restores full opacity.
        topBarRight?.alpha = if (enabled) 1f else 0.4f
    }

    private fun setButton(button: TextView?, icon: Int, text: Int) {
        button ?: return
        if (icon == 0 && text == 0) {
            button.visibility = View.GONE
            return
        }
        button.visibility = View.VISIBLE
        // The icon sits to the left of the text, and icon 0 clears any drawable. For example,
        // setLeftBtn(0, R.string.cancel) replaces the back arrow with a plain text button.
        button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
        if (text == 0) button.text = "" else button.setText(text)
    }

    open fun onTopBarClickLeft() {
        finish()
    }

    open fun onTopBarClickRight() {
    }
}
