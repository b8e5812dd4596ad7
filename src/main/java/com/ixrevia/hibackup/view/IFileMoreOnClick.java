package com.ixrevia.hibackup.view;

import com.ixrevia.hibackup.data.HSFileItem;

/**
 * Receives taps on a file row's "more" button.
 */
public interface IFileMoreOnClick {
    void moreFileOnClick(int position, HSFileItem item);
}
