/*
 * Keeps the untrimmed text in fullText and, on each measure, binary-searches for how many of its
 * characters fit within the line limit at the measured width. It then shows those characters as a
 * head and a tail around an ellipsis. The trimming flag marks the view's own setText call, so the
 * shortened string never replaces fullText.
 */
package com.ixrevia.hibackup.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view for file names: when the name needs more than maxLines lines (2 unless the layout
 * sets it), its middle is replaced by an ellipsis so both the start and the extension stay
 * readable.
 */
public class MiddleMultilineTextView extends AppCompatTextView {
    private static final String ELLIPSIS = "\u2026";
    private CharSequence fullText;
    private boolean trimming;

    public MiddleMultilineTextView(Context context) {
        this(context, null);
    }

    public MiddleMultilineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Integer.MAX_VALUE is what getMaxLines reports when no line limit is set, so the default
        // of 2 applies only in that case.
        if (getMaxLines() == Integer.MAX_VALUE) {
            setMaxLines(2);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (!trimming) {
            fullText = text;
        }
        super.setText(text, type);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (width <= 0 || fullText == null) {
            return;
        }
        String fitted = fit(fullText.toString(), width);
        if (!fitted.equals(getText().toString())) {
            trimming = true;
            setText(fitted);
            trimming = false;
            // The view measures again so that its height matches the shortened text rather than
            // the full text.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Keeps as many characters as fit, half from the start and half from the end.
     */
    private String fit(String text, int width) {
        if (lineCount(text, width) <= getMaxLines()) {
            return text;
        }
        // best counts kept characters, not an index. hi stops one short of the full length,
        // because the full text already failed the check above.
        int lo = 0, hi = text.length() - 1, best = 0;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (lineCount(middle(text, mid), width) <= getMaxLines()) {
                best = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return middle(text, best);
    }

    private static String middle(String text, int keep) {
        // Odd counts favour the start: keep 5 gives the first 3 characters, the ellipsis and the
        // last 2, and keep 0 gives the ellipsis alone.
        return text.substring(0, (keep + 1) / 2) + ELLIPSIS + text.substring(text.length() - keep / 2);
    }

    @SuppressWarnings("deprecation")
    private int lineCount(String text, int width) {
        return new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding()).getLineCount();
    }
}
