/*
 * Holds a tile's title and icon in final fields. PopMenu builds five of them from resources and
 * hands each one to a PopSubView.
 */
package com.ixrevia.hibackup.view.UploadSpringPop;

import android.graphics.drawable.Drawable;

/**
 * One PopMenu tile: its icon and title.
 */
public class PopMenuItem {
    private final CharSequence title;
    private final Drawable drawable;

    public PopMenuItem(CharSequence title, Drawable drawable) {
        this.title = title;
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public CharSequence getTitle() {
        return title;
    }
}
