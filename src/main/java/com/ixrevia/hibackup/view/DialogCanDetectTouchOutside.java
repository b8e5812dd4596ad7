/*
 * A Dialog that reports touches landing outside its window to a registered listener. The base
 * Dialog then handles the same event as usual.
 */
package com.ixrevia.hibackup.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DialogCanDetectTouchOutside extends Dialog {
    /**
     * Null until setOnTouchOutsideListener is called. With no listener set, outside touches get
     * only the base handling.
     */
    private OnTouchOutsideListener mListener;


    public DialogCanDetectTouchOutside(Context context) {
        super(context);
    }

    public DialogCanDetectTouchOutside(Context context, int theme) {
        super(context, theme);
    }

    protected DialogCanDetectTouchOutside(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public void setOnTouchOutsideListener(OnTouchOutsideListener listener) {
        this.mListener = listener;
    }

    /**
     * The listener fires for every out-of-bounds event of any action, so one gesture outside can
     * fire it more than once. The event still goes to super, so the built-in cancel on outside
     * touch applies when it is enabled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isOutOfBounds(getContext(), event)) {
            if (mListener != null) {
                mListener.onTouchOutside();
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Event coordinates are relative to the window, so the bounds are the decor view's size
     * widened by the touch slop on each side. With a slop of 12 and a width of 600, x of -13 or
     * 613 is outside, while -12 and 612 are inside.
     */
    private boolean isOutOfBounds(Context context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = getWindow().getDecorView();
        return (x < -slop) || (y < -slop)
                || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    public interface OnTouchOutsideListener {
        void onTouchOutside();
    }
}
