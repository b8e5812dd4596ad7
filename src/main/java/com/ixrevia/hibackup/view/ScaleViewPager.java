/*
 * Adds a drag-to-dismiss gesture on top of normal paging. onTouchEvent records where each gesture
 * starts. Once a single finger moves more down than sideways while the pager is idle, drag
 * translates and scales the registered page, and the events no longer reach ViewPager. On release,
 * release either fades the background and then calls the close callback, or animates the page
 * back. The closing flag swallows every touch until the fade ends.
 */
package com.ixrevia.hibackup.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.ixrevia.hibackup.image.IAnimClose;

/**
 * ViewPager whose current page (setCurrentShowView) follows a downward drag, shrinking as it
 * goes while the pager background fades. Released far enough down, the pager fades out and calls
 * IAnimClose; otherwise the page springs back. Subclasses decide when a drag is taken by
 * intercepting it in onInterceptTouchEvent.
 */
public class ScaleViewPager extends ViewPager {
    private static final float CLOSE_FRACTION = 1 / 6f;
    private static final float MIN_SCALE = 0.5f;

    private ViewGroup currentShowView;
    private IAnimClose iAnimClose;
    /**
     * Set on every ACTION_DOWN by dispatchTouchEvent and cleared by the first event onTouchEvent
     * handles, which records the start point.
     */
    private boolean newMotionEvent = true;
    private boolean dragging;
    private boolean closing;
    private float startX, startY;
    private int scrollState = SCROLL_STATE_IDLE;

    public ScaleViewPager(Context context) {
        this(context, null);
    }

    public ScaleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                scrollState = state;
            }
        });
    }

    /**
     * True makes the next touch event the start of a new gesture (e.g. after the pages moved).
     */
    public void setNewMotionEvent(boolean newMotionEvent) {
        this.newMotionEvent = newMotionEvent;
    }

    public void setCurrentShowView(ViewGroup currentShowView) {
        this.currentShowView = currentShowView;
    }

    public void setIAnimClose(IAnimClose iAnimClose) {
        this.iAnimClose = iAnimClose;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            newMotionEvent = true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (closing) {
            return true;
        }
        float x = ev.getRawX();
        float y = ev.getRawY();
        if (newMotionEvent) {
            newMotionEvent = false;
            dragging = false;
            startX = x;
            startY = y;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Dragging starts only with one pointer, a page set, the pager idle, and downward
                // travel larger than sideways travel. For example, dy 40 with dx 25 starts it,
                // while dy 20 with dx 30 or any upward move does not.
                if (!dragging && currentShowView != null && scrollState == SCROLL_STATE_IDLE
                        && ev.getPointerCount() == 1 && y - startY > Math.abs(x - startX)) {
                    dragging = true;
                    // The start point moves to where the drag is recognized, so the page does not
                    // jump by the distance already travelled.
                    startX = x;
                    startY = y;
                }
                if (dragging) {
                    drag(x - startX, y - startY);
                    // Returning without calling super keeps the event from ViewPager, so no page
                    // scroll happens during the drag.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void drag(float dx, float dy) {
        // fraction is the downward distance as a share of the pager height, clamped to 0..1.
        // Upward drags give 0, and Math.max(1, ...) avoids dividing by zero before layout. On a
        // 1000 px pager, dy 300 gives fraction 0.3, scale 0.85 and background alpha 0.7.
        float fraction = Math.min(1f, Math.max(0f, dy) / Math.max(1, getHeight()));
        float scale = 1f - fraction * (1f - MIN_SCALE);
        currentShowView.setTranslationX(dx);
        currentShowView.setTranslationY(dy);
        currentShowView.setScaleX(scale);
        currentShowView.setScaleY(scale);
        setBackgroundAlpha(1f - fraction);
    }

    private void release() {
        // Closing needs the page more than a sixth of the pager height down and a close callback
        // set; on a 1200 px pager that means more than 200 px.
        if (currentShowView.getTranslationY() > getHeight() * CLOSE_FRACTION && iAnimClose != null) {
            closing = true;
            Drawable background = getBackground();
            // The fade starts from the background's current alpha (0..255) mapped to 0..1, so it
            // continues from where the drag left it.
            int from = background == null ? 0 : background.getAlpha();
            ValueAnimator animator = ValueAnimator.ofFloat(from / 255f, 0f).setDuration(150);
            animator.addUpdateListener(animation -> setBackgroundAlpha((float) animation.getAnimatedValue()));
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // closing is cleared before the callback, so the pager accepts touches again
                    // if it stays on screen.
                    closing = false;
                    iAnimClose.onAnimClose();
                }
            });
            animator.start();
        } else {
            currentShowView.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(200).start();
            // The alpha returns to full at once, while the page animates back over 200 ms.
            setBackgroundAlpha(1f);
        }
    }

    private void setBackgroundAlpha(float alpha) {
        Drawable background = getBackground();
        if (background != null) {
            // mutate keeps the alpha change from reaching other drawables that share the same
            // state.
            background.mutate().setAlpha((int) (255 * alpha));
        }
    }
}
