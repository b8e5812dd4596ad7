package com.ixrevia.hibackup.view;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag selection over a grid. Once setStartSelectPosition names the cell next to where a sideways
 * drag began, the listener takes the gesture and, as the finger crosses cells, reports the cells
 * between that start (exclusive) and the finger (inclusive) that became covered (isSelected true)
 * or uncovered (false). Lifting the finger ends the drag.
 */
public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {

    public interface OnSelectListener {
        void onSelectChange(int start, int end, boolean isSelected);
    }

    private OnSelectListener selectListener;
    private boolean active;
    private int startPosition;
    private int lastPosition;

    public void setSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    public void setStartSelectPosition(int position) {
        active = true;
        startPosition = position;
        lastPosition = position;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                active = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!active) {
                    return false;
                }
                moveTo(rv, e);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveTo(rv, e);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                active = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void moveTo(RecyclerView rv, MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        int position = child == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(child);
        if (position == RecyclerView.NO_POSITION || position == lastPosition) {
            return;
        }
        int a = startPosition, last = lastPosition;
        if ((last - a) * (position - a) <= 0) {
            // Crossed the start, or came from or went back to it: the old side is uncovered and
            // the new side covered.
            report(cover(last), false);
            report(cover(position), true);
        } else if (position > a) {
            report(new int[]{Math.min(last, position) + 1, Math.max(last, position)}, position > last);
        } else {
            report(new int[]{Math.min(last, position), Math.max(last, position) - 1}, position < last);
        }
        lastPosition = position;
    }

    /**
     * The cells between the start (exclusive) and the given position (inclusive).
     */
    private int[] cover(int position) {
        if (position == startPosition) {
            return null;
        }
        return position > startPosition ? new int[]{startPosition + 1, position} : new int[]{position, startPosition - 1};
    }

    private void report(int[] range, boolean isSelected) {
        if (range != null && range[0] <= range[1] && selectListener != null) {
            selectListener.onSelectChange(range[0], range[1], isSelected);
        }
    }
}
