/*
 * Resizes an activity's content view when the soft keyboard seems to open or close. assistActivity
 * attaches a global layout listener to the first child of android.R.id.content, so it must be
 * called after that child exists. On each layout pass the bottom of the visible window frame is
 * compared with the last value seen, and the child's height is set only when that value changes.
 */
package com.ixrevia.hibackup.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class KeyBoardListener {
    public static int mTabHeight = 250;
    private View mChildOfContent;
    /**
     * Starts at 0, so the first layout pass with a non-zero visible bottom always applies a
     * height.
     */
    private int usableHeightPrevious;
    private FrameLayout.LayoutParams frameLayoutParams;

    public static void assistActivity(Activity activity) {
        new KeyBoardListener(activity);
    }

    private KeyBoardListener(Activity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        mChildOfContent = content.getChildAt(0);
        mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(() -> possiblyResizeChildOfContent(activity));
        frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
    }

    private void possiblyResizeChildOfContent(Activity activity) {
        int usableHeightNow = computeUsableHeight();
        if (usableHeightNow != usableHeightPrevious) {
            int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
            int heightDifference = usableHeightSansKeyboard - usableHeightNow;

            // A shrink of more than a quarter of the root height counts as the keyboard. For
            // example, with a 2000 px root and a visible bottom of 1200, the 800 px difference is
            // above 500, so the height becomes 1200.
            if (heightDifference > (usableHeightSansKeyboard / 4)) {
                // keyboard probably just became visible
                frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
            } else {
                // keyboard probably just became hidden
                int h = ToolUtils.getNavigationBarHeight(activity);
                // Otherwise the content fills the root minus the navigation bar height, so a 2000
                // px root with a 120 px bar gives 1880.
                frameLayoutParams.height = usableHeightSansKeyboard - h;
            }
            mChildOfContent.requestLayout();
            usableHeightPrevious = usableHeightNow;
        }
    }

    private int computeUsableHeight() {
        Rect r = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(r);
        // Only the bottom edge is used, so the measure is the distance from the top of the screen
        // to the lowest visible pixel, not the frame's height.
        return r.bottom;
    }

}
