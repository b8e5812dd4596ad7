/*
 * Abstract base requiring menus to build their view, show and hide.
 */
package com.ixrevia.hibackup.view.UploadSpringPop;

public abstract class BaseMenu {
    abstract void initView();

    abstract void show();

    abstract void hide();

}
