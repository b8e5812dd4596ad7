package com.ixrevia.hibackup.image;

/**
 * Called by ScaleViewPager when its close animation has ended.
 */
public interface IAnimClose {
    void onAnimClose();
}
