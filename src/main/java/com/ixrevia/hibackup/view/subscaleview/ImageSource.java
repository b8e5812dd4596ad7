package com.ixrevia.hibackup.view.subscaleview;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * What a SubsamplingScaleImageView shows: an image to decode from a Uri, or a bitmap in hand.
 */
public final class ImageSource {
    private final Uri uri;
    private final Bitmap bitmap;

    private ImageSource(Uri uri, Bitmap bitmap) {
        this.uri = uri;
        this.bitmap = bitmap;
    }

    public static ImageSource uri(Uri uri) {
        if (uri == null) {
            throw new NullPointerException("Uri must not be null");
        }
        return new ImageSource(uri, null);
    }

    public static ImageSource cachedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("Bitmap must not be null");
        }
        return new ImageSource(null, bitmap);
    }

    /**
     * The view decodes the whole image at once anyway, so there is nothing to turn off.
     */
    public ImageSource tilingDisabled() {
        return this;
    }

    Uri getUri() {
        return uri;
    }

    Bitmap getBitmap() {
        return bitmap;
    }
}
