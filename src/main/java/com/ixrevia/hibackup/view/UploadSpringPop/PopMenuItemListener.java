/*
 * Callback receiving the pop menu and the index of its clicked item.
 */
package com.ixrevia.hibackup.view.UploadSpringPop;

public interface PopMenuItemListener {

    void onItemClick(PopMenu popMenu, int position);
}
