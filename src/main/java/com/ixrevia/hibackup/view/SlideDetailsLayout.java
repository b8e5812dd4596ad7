/*
 * Moves both children together by one shared vertical offset, applied as translationY: 0 shows the
 * first child, and minus the second child's height shows the second. onInterceptTouchEvent takes a
 * vertical drag only when the touched side cannot scroll further that way. onTouchEvent then
 * follows the finger within those bounds. slideTo settles on a status, animated or not, and tells
 * the listener at start and end. status changes when a slide starts, not when it ends.
 */
package com.ixrevia.hibackup.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Two children: the first (the image) fills the layout, the second (the details panel) waits
 * below it. Dragging up on the image slides both up until the panel shows (OPEN); dragging down
 * on the panel slides them back (CLOSE).
 */
public class SlideDetailsLayout extends ViewGroup {

    public enum Status {
        CLOSE, OPEN
    }

    public interface OnSlideDetailsListener {
        void onAnimatorStart(Status status);

        void onAnimatorEnd(Status status);
    }

    private static final float OPEN_FRACTION = 0.2f;

    private final int touchSlop;
    private Status status = Status.CLOSE;
    private boolean intercept = true;
    private OnSlideDetailsListener listener;
    /**
     * offset stays between -behindHeight() and 0. startOffset holds its value when a drag is
     * taken, so finger travel is added to it.
     */
    private float offset;
    private float startOffset;
    private float downX, downY;
    private boolean dragging;
    private ValueAnimator animator;

    public SlideDetailsLayout(Context context) {
        this(context, null);
    }

    public SlideDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSlideDetailsListener(OnSlideDetailsListener listener) {
        this.listener = listener;
    }

    /**
     * False keeps the layout from taking vertical drags, e.g. while the image is zoomed.
     */
    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    public Status getStatus() {
        return status;
    }

    public void smoothClose(boolean smooth) {
        slideTo(Status.CLOSE, smooth);
    }

    private View front() {
        return getChildAt(0);
    }

    private View behind() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private int behindHeight() {
        return behind() == null ? 0 : behind().getMeasuredHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        if (front() != null) {
            front().measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (behind() != null) {
            // The panel's own height setting applies, capped at the layout's height.
            behind().measure(exactWidth, getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST),
                    0, behind().getLayoutParams().height));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;
        if (front() != null) {
            front().layout(0, 0, r - l, height);
        }
        if (behind() != null) {
            // The panel is laid out just below the bottom edge and becomes visible only through
            // translation.
            behind().layout(0, height, r - l, height + behindHeight());
        }
        // Outside a drag or a running animation, the offset is recomputed from status, so a panel
        // whose height changed still rests exactly open or closed. During a drag or animation, the
        // current offset is kept.
        if (!dragging && (animator == null || !animator.isRunning())) {
            offset = status == Status.OPEN ? -behindHeight() : 0;
        }
        applyOffset();
    }

    private void applyOffset() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }

    private static boolean canScroll(View view, int direction) {
        // The check asks the view and, recursively, every descendant. Direction 1 means the
        // content can still scroll down, and -1 means it can still scroll up.
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScroll(group.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!intercept || behind() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // A move counts only past the touch slop and only when it is more vertical than
                // horizontal.
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    // Opening needs an upward drag while closed, with nothing inside the image
                    // able to scroll down. Closing needs a downward drag while open, with nothing
                    // in the panel able to scroll up. This lets inner lists use their own
                    // scrolling first.
                    boolean open = status == Status.CLOSE && dy < 0 && !canScroll(front(), 1);
                    boolean close = status == Status.OPEN && dy > 0 && !canScroll(behind(), -1);
                    if (open || close) {
                        dragging = true;
                        // downY moves to the point where the drag is taken, so the slop distance
                        // does not move the offset.
                        downY = ev.getY();
                        startOffset = offset;
                        if (animator != null) {
                            // Cancelling a running slide lets the finger take over from the
                            // current offset.
                            animator.cancel();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        // Returning true takes the rest of the gesture from the children and sends it to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // The offset is clamped to -behindHeight()..0. With a 600 px panel, closed
                    // (startOffset 0), a finger 250 px up gives -250, and 800 px up gives -600.
                    offset = Math.max(-behindHeight(), Math.min(0, startOffset + ev.getY() - downY));
                    applyOffset();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    float moved = Math.abs(offset - startOffset);
                    // The status flips only if the drag covered more than a fifth of the panel
                    // height. With a 600 px panel, 130 px flips it and 100 px springs back.
                    boolean toggle = moved > behindHeight() * OPEN_FRACTION;
                    Status current = status;
                    Status other = current == Status.CLOSE ? Status.OPEN : Status.CLOSE;
                    // slideTo runs even when the status stays the same, so the children animate
                    // back to that status's resting offset.
                    slideTo(toggle ? other : current, true);
                }
                break;
            default:
                break;
        }
        // Always returning true keeps the rest of the gesture coming to this layout.
        return true;
    }

    private void slideTo(Status target, boolean smooth) {
        if (animator != null) {
            // Cancelling a previous slide also delivers its onAnimatorEnd, before onAnimatorStart
            // for the new target.
            animator.cancel();
        }
        status = target;
        if (listener != null) {
            listener.onAnimatorStart(target);
        }
        // With no panel, both ends are 0, so OPEN and CLOSE rest at the same offset.
        float end = target == Status.OPEN ? -behindHeight() : 0;
        if (!smooth) {
            offset = end;
            applyOffset();
            if (listener != null) {
                listener.onAnimatorEnd(target);
            }
            return;
        }
        // The animation starts from the current offset, so it continues from wherever a drag or an
        // earlier slide stopped.
        animator = ValueAnimator.ofFloat(offset, end).setDuration(250);
        animator.addUpdateListener(animation -> {
            offset = (float) animation.getAnimatedValue();
            applyOffset();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onAnimatorEnd(target);
                }
            }
        });
        animator.start();
    }
}
