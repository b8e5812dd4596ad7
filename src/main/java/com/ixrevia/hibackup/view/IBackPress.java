package com.ixrevia.hibackup.view;

/**
 * Implemented by fragments that handle the back press before their activity does.
 */
public interface IBackPress {
    /**
     * @return true when the fragment used the back press, so the activity must not act on it
     */
    boolean onBackPress();
}
