/*
 * Builds a row whose horizontal scroll reveals a button laid out just past its right edge: scrollX
 * 0 is closed, and the button's width is fully open. The row's Scroller animates toward a target
 * through smoothScrollTo and computeScroll. The nested RecyclerView touch listener decides which
 * row a gesture moves and follows the finger with scrollTo while dragging. On release it settles
 * the row open or closed and remembers the open row, so the next touch elsewhere closes it.
 */
package com.ixrevia.hibackup.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * List row whose first child (the row body) fills it and whose second child (the delete button)
 * sits past its right edge. Swiping the row left scrolls the delete button into view. The swipe
 * itself is driven by {@link OnSwipeItemTouchListener} on the RecyclerView.
 */
public class SwipeItemLayout extends ViewGroup {

    public interface OnClickListener {
        void onClick(int position);
    }

    public interface OnLongClickListener {
        void onClick(int position);
    }

    /**
     * The Scroller only computes positions; computeScroll applies them on each frame.
     */
    private final Scroller scroller;

    public SwipeItemLayout(Context context) {
        this(context, null);
    }

    public SwipeItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View main = getChildAt(0);
        if (main == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // The row's size comes from the first child alone, so the button never widens the row.
        main.measure(getChildMeasureSpec(widthMeasureSpec, 0, main.getLayoutParams().width),
                getChildMeasureSpec(heightMeasureSpec, 0, main.getLayoutParams().height));
        int width = resolveSize(main.getMeasuredWidth(), widthMeasureSpec);
        int height = resolveSize(main.getMeasuredHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        View menu = getMenu();
        if (menu != null) {
            // The button is as tall as the row and no wider than the row, within its own width
            // setting.
            menu.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), 0,
                    menu.getLayoutParams().width), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        View main = getChildAt(0);
        if (main != null) {
            main.layout(0, 0, width, height);
        }
        View menu = getMenu();
        if (menu != null) {
            // Placed from x = width onward, the button stays off-screen until the row scrolls
            // right by up to its width.
            menu.layout(width, 0, width + menu.getMeasuredWidth(), height);
        }
    }

    private View getMenu() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    int getMenuWidth() {
        View menu = getMenu();
        // A missing or GONE button gives 0, which the touch listener treats as a row that cannot
        // swipe.
        return menu == null || menu.getVisibility() == GONE ? 0 : menu.getMeasuredWidth();
    }

    void smoothScrollTo(int x) {
        // Stopping any running scroll makes the new animation start from the current scrollX. For
        // example, with a 180 px button, smoothScrollTo(180) from 0 scrolls by 180 over 200 ms.
        scroller.forceFinished(true);
        scroller.startScroll(getScrollX(), 0, x - getScrollX(), 0, 200);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            // Requesting another frame keeps computeScroll running until the Scroller reports it
            // has finished.
            postInvalidateOnAnimation();
        }
    }

    /**
     * A recycled row comes back closed.
     */
    @Override
    protected void onDetachedFromWindow() {
        // The Scroller is stopped first, so a later computeScroll cannot move the row away from 0
        // after the reset.
        scroller.forceFinished(true);
        scrollTo(0, 0);
        super.onDetachedFromWindow();
    }

    /**
     * Swipes the row under the finger when its item view is tagged "open" (the adapters tag rows
     * "close" where swiping is off, e.g. in edit mode). Only one row stays open: the next touch
     * outside its delete button closes it and is used up by that.
     */
    public static class OnSwipeItemTouchListener implements RecyclerView.OnItemTouchListener {
        /**
         * touchSlop is filled in on the first down event when the constructor got no context.
         */
        private int touchSlop;
        /**
         * openItem is the row left open by the last swipe. touchItem is the swipable row under the
         * current gesture, or null.
         */
        private SwipeItemLayout openItem;
        private SwipeItemLayout touchItem;
        private float downX, downY, lastX;
        /**
         * consumed marks a gesture used to close the open row. towardsOpen holds the direction of
         * the last horizontal move.
         */
        private boolean swiping, consumed, towardsOpen;

        public OnSwipeItemTouchListener(Context context) {
            if (context != null) {
                touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            }
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    if (touchSlop == 0) {
                        touchSlop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
                    }
                    downX = lastX = x;
                    downY = y;
                    swiping = false;
                    consumed = false;
                    View row = rv.findChildViewUnder(x, y);
                    // A row that is not tagged "open" gets no touchItem, so its gesture never
                    // swipes. findSwipeItem picks the first SwipeItemLayout inside the row.
                    touchItem = row != null && "open".equals(row.getTag()) ? findSwipeItem(row) : null;
                    if (openItem != null && openItem.getScrollX() != 0) {
                        SwipeItemLayout hit = row == null ? null : findSwipeItem(row);
                        // leftIn gives the row's left edge in RecyclerView coordinates, and the
                        // visible part of the button starts at that edge plus the width minus
                        // scrollX. With left 0, width 1080 and scrollX 180, touches at x 900 or
                        // more land on the button and pass through.
                        boolean onMenu = hit == openItem && x >= leftIn(rv, hit) + hit.getWidth() - hit.getScrollX();
                        if (!onMenu) {
                            // Closing starts right away. Returning true routes the gesture to
                            // onTouchEvent, where consumed makes the rest of it do nothing.
                            openItem.smoothScrollTo(0);
                            openItem = null;
                            consumed = true;
                            return true;
                        }
                    }
                    return false;
                }
                case MotionEvent.ACTION_MOVE: {
                    // No swipe happens when no swipable row is under the finger, its button has no
                    // width, or the list is already being dragged.
                    if (touchItem == null || touchItem.getMenuWidth() == 0
                            || rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                        return false;
                    }
                    float dx = Math.abs(x - downX);
                    float dy = Math.abs(y - downY);
                    // A move past the slop that is more horizontal than vertical starts the swipe.
                    // lastX is set there, so the row moves only by travel after that point.
                    if (dx > touchSlop && dx > dy) {
                        swiping = true;
                        lastX = x;
                        // Keeps the list's ancestors from intercepting the rest of the gesture.
                        rv.getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                    if (dy > touchSlop) {
                        // Once vertical travel passes the slop, the row is dropped, so the gesture
                        // stays a list scroll.
                        touchItem = null;
                    }
                    return false;
                }
                default:
                    return false;
            }
        }

        @Override
        public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            // Nothing happens unless this listener took the gesture as a swipe, and a gesture used
            // to close a row is swallowed entirely.
            if (consumed || !swiping || touchItem == null) {
                return;
            }
            int menuWidth = touchItem.getMenuWidth();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    float x = e.getX();
                    if (x != lastX) {
                        // The direction updates only on actual movement, so a still finger keeps
                        // the last direction for the release decision.
                        towardsOpen = x < lastX;
                    }
                    // scrollX grows as the finger moves left and stays within 0..menuWidth. At
                    // 100, a finger 30 px further left gives 130, up to the button width.
                    int scrollX = (int) Math.max(0, Math.min(menuWidth, touchItem.getScrollX() + lastX - x));
                    touchItem.scrollTo(scrollX, 0);
                    lastX = x;
                    break;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    int scrollX = touchItem.getScrollX();
                    // Release settles by direction. Moving left, more than a quarter of the button
                    // showing opens it; moving right, more than three quarters must still show to
                    // stay open. With a 200 px button, 60 px opens when moving left, and 140 px
                    // closes when moving right.
                    boolean open = towardsOpen ? scrollX > menuWidth / 4 : scrollX > menuWidth * 3 / 4;
                    touchItem.smoothScrollTo(open ? menuWidth : 0);
                    // A row that settles closed also clears openItem.
                    openItem = open ? touchItem : null;
                    swiping = false;
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        private static int leftIn(RecyclerView rv, View view) {
            int left = 0;
            // Sums getLeft from the view up to, but not including, the RecyclerView, giving the
            // view's left edge in the RecyclerView's coordinates.
            for (View v = view; v != rv && v != null; v = (View) v.getParent()) {
                left += v.getLeft();
            }
            return left;
        }

        private static SwipeItemLayout findSwipeItem(View view) {
            // The search is depth-first: the view itself is checked before its children, and the
            // first match wins.
            if (view instanceof SwipeItemLayout) {
                return (SwipeItemLayout) view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    SwipeItemLayout found = findSwipeItem(group.getChildAt(i));
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
