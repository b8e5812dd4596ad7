/*
 * Shows the dialog_gif_loading layout in a dialog with no title and a transparent window
 * background, so only the layout's content is visible; a tap outside the dialog does not cancel
 * it.
 */
package com.ixrevia.hibackup.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.ixrevia.hibackup.R;

/**
 * Borderless loading dialog; the caller dismisses it when its work is done.
 */
public class GifLoadingDialog extends Dialog {

    public GifLoadingDialog(Context context) {
        super(context);
        // The window feature has to be requested before setContentView, because Android throws if
        // it is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_gif_loading);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCanceledOnTouchOutside(false);
    }
}
