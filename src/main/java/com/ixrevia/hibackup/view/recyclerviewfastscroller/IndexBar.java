/*
 * Keeps its own copy of the letters and a touchIndex that is -1 whenever no finger is down. onDraw
 * and onTouchEvent both use itemHeight() and top(), so the highlighted letter is the one reported.
 * A touch sends onTouchingStart and a first change on down. Further changes are sent only when the
 * letter under the finger changes, and onTouchingEnd on up or cancel.
 */
package com.ixrevia.hibackup.view.recyclerviewfastscroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical strip of index letters. Touching or sliding over it reports the letter under the
 * finger. With auto-hide on, the letters are drawn only while the strip is touched.
 */
public class IndexBar extends View {

    public interface OnTouchingLetterChangeListener {
        void onTouchingLetterChanged(String s);

        void onTouchingStart(String s);

        void onTouchingEnd(String s);
    }

    /**
     * The list is copied on set, so later changes to the caller's list do not reach the view; null
     * clears it.
     */
    private final List<String> navigators = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangeListener listener;
    private boolean autoHidden;
    private int touchIndex = -1;

    public IndexBar(Context context) {
        this(context, null);
    }

    public IndexBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setNavigators(List<String> navigators) {
        this.navigators.clear();
        if (navigators != null) {
            this.navigators.addAll(navigators);
        }
        invalidate();
    }

    public void setAutoHidden(boolean autoHidden) {
        this.autoHidden = autoHidden;
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Row height is the space per letter, capped at 1.8 times the text size. Example: a 600 px
     * strip with no padding and 36 px text (cap 64.8): 26 letters get about 23.1 px each, 5
     * letters get 64.8.
     */
    private float itemHeight() {
        float available = getHeight() - getPaddingTop() - getPaddingBottom();
        return navigators.isEmpty() ? 0 : Math.min(available / navigators.size(), paint.getTextSize() * 1.8f);
    }

    /**
     * The letters are centred as a block in the strip.
     */
    private float top() {
        float available = getHeight() - getPaddingTop() - getPaddingBottom();
        // In the 5-letter case above, the block is 324 px tall, so it starts at (600 - 324) / 2 =
        // 138.
        return getPaddingTop() + (available - itemHeight() * navigators.size()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // touchIndex is -1 except while a finger is down, so an auto-hidden strip draws nothing
        // between touches.
        if (autoHidden && touchIndex < 0) {
            return;
        }
        float itemHeight = itemHeight();
        float top = top();
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < navigators.size(); i++) {
            paint.setColor(i == touchIndex ? Color.parseColor("#FF51A3FF") : Color.GRAY);
            // The ascent is negative, so this puts the middle of the glyphs at the middle of the
            // row.
            float baseline = top + itemHeight * i + (itemHeight - fm.ascent - fm.descent) / 2;
            canvas.drawText(navigators.get(i), x, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no letters the view declines the down event and gets none of the rest of that
        // gesture.
        if (navigators.isEmpty()) {
            return false;
        }
        float itemHeight = itemHeight();
        // Touches above or below the block clamp to the first or last letter, and a zero row
        // height, as before layout, maps to 0. Example: y = 200 with top 138 and rows of 64.8
        // gives index 0.
        int index = itemHeight <= 0 ? 0 : (int) ((event.getY() - top()) / itemHeight);
        index = Math.max(0, Math.min(navigators.size() - 1, index));
        String letter = navigators.get(index);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the drag over once the finger moves.
                getParent().requestDisallowInterceptTouchEvent(true);
                touchIndex = index;
                if (listener != null) {
                    listener.onTouchingStart(letter);
                    listener.onTouchingLetterChanged(letter);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves within the same row are not reported again.
                if (index != touchIndex) {
                    touchIndex = index;
                    if (listener != null) {
                        listener.onTouchingLetterChanged(letter);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchIndex = -1;
                if (listener != null) {
                    // The letter reported is the clamped one under the finger at release.
                    listener.onTouchingEnd(letter);
                }
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
