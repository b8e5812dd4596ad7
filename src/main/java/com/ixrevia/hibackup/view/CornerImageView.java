/*
 * Clips an image view to a rounded rectangle. onLayout records the view's size, and onDraw uses
 * that size to build a path with a curved corner at each of the four corners. It clips the canvas
 * to that path before the base class draws the image.
 */
package com.ixrevia.hibackup.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CornerImageView extends AppCompatImageView {
    private float width, height;
    /**
     * Corner radius, used directly as canvas pixels with no density scaling.
     */
    public static final int DEFAUT_ROUND_RADIUS = 16;

    public CornerImageView(Context context) {
        this(context, null);
    }

    public CornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Caches the size for onDraw. Until the first layout both values stay 0, so no clip is
     * applied.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        width = getWidth();
        height = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int r = DEFAUT_ROUND_RADIUS;
        // Clipping is skipped unless both sides exceed the radius. For a 200 by 100 view the path
        // runs from (16,0) to (184,0), then curves with control point (200,0) down to (200,16),
        // and goes on the same way around.
        if (width > r && height > r) {
            Path path = new Path();

            path.moveTo(r, 0);
            path.lineTo(width - r, 0);
            path.quadTo(width, 0, width, r);


            path.lineTo(width, height - r);
            path.quadTo(width, height, width - r, height);

            path.lineTo(r, height);
            path.quadTo(0, height, 0, height - r);

            path.lineTo(0, r);
            path.quadTo(0, 0, r, 0);

            canvas.clipPath(path);
        }
        super.onDraw(canvas);
    }
}
