/*
 * setImage either takes a bitmap in hand at once, or decodes on a new thread. The decode reads the
 * Uri up to three times (bounds, down-sampled pixels, EXIF) and posts the result to the main
 * thread, where loadId drops any load a later setImage overtook. fit() derives minScale from the
 * view size and resets the zoom unless the new bitmap matches the old one. The gesture listeners
 * change scale, tx and ty only through zoomTo and clamp. onDraw turns these and sRotation into one
 * matrix.
 */
package com.ixrevia.hibackup.view.subscaleview;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

/**
 * Image viewer: decodes the image (down-sampled to what the screen can show, turned by its EXIF
 * orientation when asked), fits it to the view, and lets the user pinch-zoom, pan and double-tap
 * to zoom. getDrawMatrix/setDrawMatrix expose an extra matrix applied over the whole drawing,
 * which the shared-element transition animates.
 */
public class SubsamplingScaleImageView extends View {
    public static final int ORIENTATION_USE_EXIF = -1;

    /**
     * Cap in pixels on the longest side the down-sampled decode aims for.
     */
    private static final int MAX_BITMAP_SIZE = 4096;

    /**
     * Read by reflection in utils/SSIVUtil.getBitmap, so the name must stay "bitmap".
     */
    private Bitmap bitmap;
    /**
     * For a Uri the size comes from the bounds pass, so it stays full resolution even when the
     * bitmap is sampled down. A cached bitmap gives its own size.
     */
    private int sWidth, sHeight, sRotation;
    private int orientation;
    /**
     * scale maps bitmap pixels to view pixels; minScale is the fit scale, and maxScale() is four
     * times it.
     */
    private float scale, minScale;
    /**
     * View position of the top-left corner of the rotated, scaled image.
     */
    private float tx, ty;
    /**
     * False means the next fit() resets scale to minScale; true keeps the user's zoom.
     */
    private boolean fitted;
    /**
     * Raised by every setImage; a background result is applied only while its id still matches.
     */
    private int loadId;
    private final Matrix matrix = new Matrix();
    private Matrix drawMatrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public SubsamplingScaleImageView(Context context) {
        this(context, null);
    }

    public SubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The distances are old position minus new, so subtracting them moves the image
                // with the finger.
                tx -= distanceX;
                ty -= distanceY;
                clamp();
                invalidate();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (isOriginalScale()) {
                    // Example: view 1080x1920, shown image 2000x1000. minScale = 0.54, fill =
                    // 1.92, 2 x minScale = 1.08 and the cap is 2.16, so the double tap zooms to
                    // 1.92 around the tap.
                    float fill = Math.max(getWidth() / shownWidth(), getHeight() / shownHeight());
                    zoomTo(Math.min(maxScale(), Math.max(minScale * 2, fill)), e.getX(), e.getY());
                } else {
                    zoomTo(minScale, getWidth() / 2f, getHeight() / 2f);
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Factors multiply across events, so the zoom follows the finger spread.
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    /**
     * Degrees (0, 90, 180, 270) to turn the image, or ORIENTATION_USE_EXIF to read them from the
     * file. Applies to the next setImage.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    public final int getSWidth() {
        return sWidth;
    }

    public final int getSHeight() {
        return sHeight;
    }

    public int getSRotation() {
        return sRotation;
    }

    /**
     * True while the image is shown fitted, i.e. not zoomed in.
     */
    public boolean isOriginalScale() {
        // The 1% margin absorbs float error left after zooming back to minScale.
        return bitmap == null || scale <= minScale * 1.01f;
    }

    public Matrix getDrawMatrix() {
        return drawMatrix;
    }

    public void setDrawMatrix(Matrix drawMatrix) {
        // Null becomes the identity matrix, so onDraw can always concat it.
        this.drawMatrix = drawMatrix == null ? new Matrix() : drawMatrix;
        invalidate();
    }

    public void setImage(ImageSource source) {
        // The id is taken before any work, so a later setImage makes this load's result stale.
        final int id = ++loadId;
        Bitmap cached = source.getBitmap();
        if (cached != null) {
            // A bitmap carries no EXIF, so ORIENTATION_USE_EXIF falls back to no rotation; this
            // path runs synchronously.
            onImageLoaded(cached, cached.getWidth(), cached.getHeight(), orientation == ORIENTATION_USE_EXIF ? 0 : orientation);
            return;
        }
        final Uri uri = source.getUri();
        final ContentResolver resolver = getContext().getContentResolver();
        // The orientation is read now, so a setOrientation during the load does not change it.
        final int rotation = orientation;
        // Twice the longer screen side, at most 4096: a 1080x2340 screen gives min(4096, 4680) =
        // 4096.
        final int maxSize = Math.min(MAX_BITMAP_SIZE, 2 * Math.max(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels));
        new Thread(() -> {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try (InputStream in = resolver.openInputStream(uri)) {
                    BitmapFactory.decodeStream(in, null, options);
                }
                final int width = options.outWidth;
                final int height = options.outHeight;
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;
                // Doubles until the longest side fits: 6000x4000 against 4096 stops at 2, since
                // 6000 / 2 = 3000.
                while (Math.max(width, height) / options.inSampleSize > maxSize) {
                    options.inSampleSize *= 2;
                }
                final Bitmap decoded;
                try (InputStream in = resolver.openInputStream(uri)) {
                    decoded = BitmapFactory.decodeStream(in, null, options);
                }
                int degrees = rotation;
                if (rotation == ORIENTATION_USE_EXIF) {
                    degrees = 0;
                    try (InputStream in = resolver.openInputStream(uri)) {
                        degrees = new ExifInterface(in).getRotationDegrees();
                    } catch (Exception ignored) {
                        // No readable EXIF: shown as stored.
                    }
                }
                final int finalDegrees = degrees;
                // A failed decode posts nothing, and the current image stays.
                if (decoded != null) {
                    handler.post(() -> {
                        if (id == loadId) {
                            onImageLoaded(decoded, width, height, finalDegrees);
                        }
                    });
                }
            } catch (Exception | OutOfMemoryError e) {
                e.printStackTrace();
            }
        }).start();
    }

    private void onImageLoaded(Bitmap loaded, int width, int height, int rotation) {
        // A new frame of the same size (an animated GIF) keeps the current zoom.
        boolean sameSize = bitmap != null && bitmap.getWidth() == loaded.getWidth()
                && bitmap.getHeight() == loaded.getHeight() && sRotation == rotation;
        bitmap = loaded;
        sWidth = width;
        sHeight = height;
        sRotation = rotation;
        // When pixel size and rotation match, fitted stays true, so fit() keeps the zoom and only
        // clamps it.
        if (!sameSize) {
            fitted = false;
        }
        fit();
        invalidate();
    }

    private float shownWidth() {
        // At 90 or 270 degrees, width and height swap.
        return sRotation % 180 == 0 ? bitmap.getWidth() : bitmap.getHeight();
    }

    private float shownHeight() {
        return sRotation % 180 == 0 ? bitmap.getHeight() : bitmap.getWidth();
    }

    private float maxScale() {
        return minScale * 4;
    }

    private void fit() {
        // Before layout the view has no size; onSizeChanged calls fit() again later.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        minScale = Math.min(getWidth() / shownWidth(), getHeight() / shownHeight());
        if (!fitted) {
            scale = minScale;
            fitted = true;
        }
        // A kept zoom is clamped into the new range, because minScale changes with the view or
        // image size.
        scale = Math.max(minScale, Math.min(maxScale(), scale));
        clamp();
    }

    private void zoomTo(float newScale, float focusX, float focusY) {
        if (bitmap == null) {
            return;
        }
        newScale = Math.max(minScale, Math.min(maxScale(), newScale));
        float factor = newScale / scale;
        // Keeps the image point under the focus fixed. Example: tx = 0, focus 100, factor 2 gives
        // tx = -100 before clamp(), and image x 100 / scale lands at 100 again.
        tx = focusX - (focusX - tx) * factor;
        ty = focusY - (focusY - ty) * factor;
        scale = newScale;
        clamp();
        invalidate();
    }

    /**
     * Centres the image on an axis where it is smaller than the view; elsewhere keeps the view
     * covered.
     */
    private void clamp() {
        if (bitmap == null) {
            return;
        }
        float width = shownWidth() * scale;
        float height = shownHeight() * scale;
        // Example with a view 1080 wide: an image 1000 wide gets tx = 40, and one 2000 wide keeps
        // tx within [-920, 0].
        tx = width <= getWidth() ? (getWidth() - width) / 2 : Math.max(getWidth() - width, Math.min(0, tx));
        ty = height <= getHeight() ? (getHeight() - height) / 2 : Math.max(getHeight() - height, Math.min(0, ty));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change, rotation included, refits to minScale and drops the zoom.
        fitted = false;
        fit();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        matrix.reset();
        // Rotating about the centre and shifting by half the size change makes the rotated bitmap
        // start at 0,0. A 2000x1000 bitmap at 90 degrees spans x 500..1500 and y -500..1500, and
        // the shift (-500, 500) moves it to 0..1000 by 0..2000.
        matrix.postRotate(sRotation, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        matrix.postTranslate((shownWidth() - bitmap.getWidth()) / 2f, (shownHeight() - bitmap.getHeight()) / 2f);
        matrix.postScale(scale, scale);
        matrix.postTranslate(tx, ty);
        canvas.save();
        // drawMatrix goes on the canvas first, so it acts on the finished image as a whole.
        canvas.concat(drawMatrix);
        canvas.drawBitmap(bitmap, matrix, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        if (event.getPointerCount() >= 2 && getParent() != null) {
            // A pinch belongs to the image, not to the pager or the details panel around it.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // The scale detector sees every event. The gesture detector is skipped during a pinch, so
        // panning and double tap do not fight it.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (bitmap == null) {
            return false;
        }
        float width = shownWidth() * scale;
        // A negative direction asks whether content is hidden to the left (tx < 0); half a pixel
        // of slack absorbs float error left by clamp().
        return direction < 0 ? tx < -0.5f : tx + width > getWidth() + 0.5f;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (bitmap == null) {
            return false;
        }
        float height = shownHeight() * scale;
        return direction < 0 ? ty < -0.5f : ty + height > getHeight() + 0.5f;
    }
}
