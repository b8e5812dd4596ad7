/*
 * Tracks one pull offset in pixels, applied as translationY to the header, which is laid out just
 * above the top edge, and, when enabled, to the list. A drag is taken only while the layout is
 * enabled and the list cannot scroll up. Finger travel moves the offset at half rate, and the
 * listener hears the distance and whether the threshold is reached. The threshold is the header
 * height, or 64 dp before the header is measured. Releasing past it marks refreshing and holds the
 * header at that height. Otherwise, or on setRefreshing, animateTo moves the offset.
 */
package com.ixrevia.hibackup.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pull-to-refresh around one scrolling child. The header set by setHeaderView sits above the top
 * edge and slides in as the user pulls down at the top of the list; the list follows the header
 * when setTargetScrollWithLayout(true). Releasing past the header height starts a refresh, which
 * keeps the header shown until setRefreshing(false).
 */
public class SuperSwipeRefreshLayout extends ViewGroup {

    public interface OnPullRefreshListener {
        void onRefresh();

        void onPullDistance(int distance);

        /**
         * @param enable true once the pull is far enough to refresh on release
         */
        void onPullEnable(boolean enable);
    }

    private static final float DRAG_RATE = 0.5f;
    private static final int DEFAULT_THRESHOLD_DP = 64;

    private View headerView;
    private OnPullRefreshListener listener;
    private boolean refreshing;
    private boolean targetScrollWithLayout;
    private final int touchSlop;
    private int offset;
    private int startOffset;
    private float downY;
    private boolean dragging;
    /**
     * pullEnable is a Boolean so that null means no state has been reported yet in this drag.
     * onPullEnable therefore fires on the first move and then only when the state changes.
     */
    private Boolean pullEnable;
    private ValueAnimator animator;

    public SuperSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public SuperSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(View view) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = view;
        if (view != null) {
            // Added last, so it is drawn over the list.
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setTargetScrollWithLayout(boolean targetScrollWithLayout) {
        this.targetScrollWithLayout = targetScrollWithLayout;
        // The current offset is reapplied at once, so toggling during a refresh moves the list or
        // resets it immediately.
        applyOffset();
    }

    public void setOnPullRefreshListener(OnPullRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        // The header animates from the current offset, for example from 0 up to the threshold when
        // a refresh is started in code. This path never calls onRefresh.
        animateTo(refreshing ? threshold() : 0);
    }

    private View getTarget() {
        // The target is the first child that is not the header.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != headerView) {
                return getChildAt(i);
            }
        }
        return null;
    }

    private int threshold() {
        if (headerView != null && headerView.getMeasuredHeight() > 0) {
            return headerView.getMeasuredHeight();
        }
        // Before the header is measured, or with no header, the threshold is 64 dp, for example
        // 192 px at density 3.
        return (int) (DEFAULT_THRESHOLD_DP * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        View target = getTarget();
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        if (headerView != null) {
            // The header is measured at full width with no height limit, so it keeps its natural
            // height, and that height becomes the threshold.
            headerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View target = getTarget();
        if (target != null) {
            target.layout(0, 0, r - l, b - t);
        }
        if (headerView != null) {
            // The header sits entirely above the top edge, hidden until the offset translates it
            // down; an offset equal to its height shows it fully.
            headerView.layout(0, -headerView.getMeasuredHeight(), r - l, 0);
        }
        applyOffset();
    }

    private void applyOffset() {
        if (headerView != null) {
            headerView.setTranslationY(offset);
        }
        View target = getTarget();
        if (target != null) {
            target.setTranslationY(targetScrollWithLayout ? offset : 0);
        }
    }

    private boolean canStartPull() {
        View target = getTarget();
        // canScrollVertically(-1) asks whether the list can still scroll up, meaning it is not at
        // its top. A pull can begin only at the top.
        return isEnabled() && target != null && !target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canStartPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        // Once a downward move passes the slop, returning true takes the rest of the gesture from
        // the list.
        return dragging;
    }

    private void startDragIfPulled(float y) {
        // Only a downward pull past the touch slop starts a drag; upward moves never do. downY
        // resets there so the slop is not counted in the offset, and startOffset keeps a header
        // already shown by a refresh from jumping.
        if (!dragging && y - downY > touchSlop) {
            dragging = true;
            downY = y;
            startOffset = offset;
            pullEnable = null;
            if (animator != null) {
                animator.cancel();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A drag already under way continues even if the list could now scroll. Otherwise, touches
        // are ignored unless a pull could start.
        if (!dragging && !canStartPull()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                // Claiming the down event keeps the gesture coming here when no child took it.
                return true;
            case MotionEvent.ACTION_MOVE: {
                startDragIfPulled(ev.getY());
                if (dragging) {
                    // Finger travel is halved, and the offset never goes below 0. From a closed
                    // header, 300 px down gives 150, and pushing back up past the start stops at
                    // 0.
                    offset = Math.max(0, (int) (startOffset + (ev.getY() - downY) * DRAG_RATE));
                    applyOffset();
                    boolean enable = offset >= threshold();
                    if (listener != null) {
                        listener.onPullDistance(offset);
                        if (pullEnable == null || pullEnable != enable) {
                            listener.onPullEnable(enable);
                        }
                    }
                    pullEnable = enable;
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // Releasing at or past the threshold sets refreshing, holds the header at the
                    // threshold and calls onRefresh, whether or not a refresh was already running.
                    if (offset >= threshold()) {
                        refreshing = true;
                        animateTo(threshold());
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        // A short pull falls back to 0, or to the threshold while a refresh is
                        // still on.
                        animateTo(refreshing ? threshold() : 0);
                    }
                }
                return true;
            default:
                return true;
        }
    }

    private void animateTo(int to) {
        if (animator != null) {
            animator.cancel();
        }
        // Each animation starts from the current offset, so replacing one animation with another
        // does not make the header jump.
        animator = ValueAnimator.ofInt(offset, to).setDuration(200);
        animator.addUpdateListener(animation -> {
            offset = (int) animation.getAnimatedValue();
            applyOffset();
        });
        animator.start();
    }
}
