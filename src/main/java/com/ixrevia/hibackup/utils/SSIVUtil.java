/*
 * Helpers around SubsamplingScaleImageView for an image viewer: a reflective bitmap read, a
 * drawable-to-bitmap copy, a recursive vertical-scroll test, a Glide target that plays a GIF by
 * pushing frame snapshots into the view, and shared-element transitions. The public static fields
 * are shared state. valid chooses which transitions animate: when true the bounds, transform and
 * scale-matrix transitions run and MyFade does nothing; when false only MyFade fades the view in.
 * viewWidth and viewHeight give ChangeSSIVScaleType its target size, and it applies its matrix
 * through MATRIX_PROPERTY.
 */
package com.ixrevia.hibackup.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.FloatArrayEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.Property;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.view.subscaleview.ImageSource;
import com.ixrevia.hibackup.view.subscaleview.SubsamplingScaleImageView;
import com.socks.library.KLog;

import java.lang.reflect.Field;
import java.util.Map;

public class SSIVUtil {
    /**
     * Target size read by ChangeSSIVScaleType.createAnimator, so it has to be set before that
     * transition creates its animator.
     */
    public static int viewWidth, viewHeight;
    public static int drawableWidth, drawableHeight;
    /**
     * Switch between the fade and the bounds, transform and scale-matrix transitions, read each
     * time one of them creates an animator.
     */
    public static boolean valid;
    /**
     * Lets ObjectAnimator drive the view's draw matrix as a 9-value array. set rebuilds a Matrix
     * and invalidates so the view redraws each frame; get copies the current matrix into a fresh
     * array.
     */
    private static Property<SubsamplingScaleImageView, float[]> MATRIX_PROPERTY = new Property<SubsamplingScaleImageView, float[]>(float[].class, "matrix") {
        @Override
        public void set(SubsamplingScaleImageView object, float[] value) {
            Matrix matrix = new Matrix();
            matrix.setValues(value);
            object.setDrawMatrix(matrix);
            object.invalidate();
            KLog.i("ssiv", matrix);
        }

        @Override
        public float[] get(SubsamplingScaleImageView object) {
            float[] values = new float[9];
            object.getDrawMatrix().getValues(values);
            return values;
        }
    };

    public static Bitmap drawable2Bitmap(Drawable drawable) {
        try {
            // Opaque drawables get RGB_565; anything else gets ARGB_8888 so transparency is kept.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ?
                            Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            if (bitmap.isRecycled()) {
                return Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);
            } else {
                drawable.draw(canvas);

                return bitmap;
            }
        } catch (OutOfMemoryError error) {
            // On out-of-memory or any other failure the caller still gets a bitmap of the
            // intrinsic size, but it is blank because nothing is drawn into it.
            System.gc();
            return Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);
        } catch (Exception e) {
            return Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.RGB_565);
        }
    }

    public static Bitmap getBitmap(SubsamplingScaleImageView view) {
        try {
            // getDeclaredField searches only the runtime class itself, not its superclasses, so a
            // subclass instance yields null; null also comes back when the field is missing or
            // access is refused.
            Field bitmap = view.getClass().getDeclaredField("bitmap");
            bitmap.setAccessible(true);
            return (Bitmap) bitmap.get(view);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean canScrollVertically(View recyclerView, int direction) {

        // Depth-first: returns true as soon as any non-group descendant can scroll in direction
        // (negative up, positive down). Nested groups recurse and end by testing themselves, and
        // the given view is tested last.
        if (recyclerView instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) recyclerView;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child instanceof ViewGroup ? canScrollVertically(child, direction) : child.canScrollVertically(direction)) {
                    return true;
                }
            }
        }

        return recyclerView.canScrollVertically(direction);
    }

    /**
     * Glide target that shows an animated GIF in an image view that only takes still bitmaps, by
     * re-snapshotting the running drawable on every animation frame.
     */
    public static class GifTarget extends SimpleTarget<GifDrawable> {
        /**
         * Static, so it is shared by all targets and holds the one started last; cancelling it
         * sets it to null through the cancel listener, and once it is null any later tick strips
         * this animator's listeners instead of drawing.
         */
        public static ValueAnimator animator;
        private SubsamplingScaleImageView imageView;

        public GifTarget(SubsamplingScaleImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onResourceReady(final GifDrawable resource, com.bumptech.glide.request.transition.Transition<? super GifDrawable> transition) {
            final ImageView view = new ImageView(imageView.getContext());
            ((ViewGroup) imageView.getParent()).addView(view, new ViewGroup.LayoutParams(1, 1));
            view.setVisibility(View.VISIBLE);
            view.setImageDrawable(resource);
            resource.start();
            // The first frame shows at once, before the animator's first tick.
            imageView.setImage(ImageSource.cachedBitmap(resource.getFirstFrame()).tilingDisabled());
            // The 0–15 values are never read; the animator only serves as a 1-second, endlessly
            // repeating frame clock whose update ticks follow display frames.
            animator = ValueAnimator.ofInt(0, 15).setDuration(1000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(animation -> {
                if (animator == null) {
                    animation.removeAllUpdateListeners();
                    animation.removeAllListeners();
                } else {
                    // Copies whatever frame the running GifDrawable currently shows and replaces
                    // the view's image with it, with tiling off.
                    Bitmap bitmap = drawable2Bitmap(resource);
                    imageView.setImage(ImageSource.cachedBitmap(bitmap).tilingDisabled());
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    animator = null;
                }
            });
            animator.start();
        }
    }

    /**
     * Fades the end view from transparent to opaque, but only while valid is false; it captures no
     * values of its own.
     */
    public static class MyFade extends Transition {
        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            if (!valid && endValues != null) {
                return ObjectAnimator.ofFloat(endValues.view, "alpha", 0, 1);
            }
            return null;
        }

        @Override
        public void captureStartValues(TransitionValues transitionValues) {

        }

        @Override
        public void captureEndValues(TransitionValues transitionValues) {

        }
    }

    public static class MyChangeBounds extends ChangeBounds {
        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            // The bounds change animates only while valid is true; otherwise no animator is
            // returned, so the change is applied without animation.
            if (valid) {
                return super.createAnimator(sceneRoot, startValues, endValues);
            }
            return null;
        }
    }

    public static class MyChangeTransform extends ChangeTransform {
        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            // Same gate as MyChangeBounds: the transform change animates only while valid is true.
            if (valid) {
                return super.createAnimator(sceneRoot, startValues, endValues);
            }
            return null;
        }
    }

    /**
     * 动画的出发点
     * <p>
     * 只考虑中心点对称在缩放的放大效果
     */
    public static class ChangeSSIVScaleType extends Transition {

        public static final String DRAWABLE_HEIGHT = "DRAWABLE_HEIGHT";
        public static final String DRAWABLE_WIDTH = "DRAWABLE_WIDTH";
        public static final String VIEW_HEIGHT = "VIEW_HEIGHT";
        public static final String VIEW_WIDTH = "VIEW_WIDTH";
        public static final String VIEW_SCALE = "VIEW_SCALE";


        public ChangeSSIVScaleType() {
            // Applies only to the view with id touch_image.
            addTarget(R.id.touch_image);
        }

        @Override
        public void captureStartValues(TransitionValues transitionValues) {
            captureMatrix(transitionValues);

        }

        @Override
        public void captureEndValues(TransitionValues transitionValues) {
            captureMatrix(transitionValues);
        }

        /**
         * Records the source image size, swapped when the rotation is neither 0 nor 180; e.g. a
         * 400×300 image at 90 degrees is stored as 300 wide and 400 high. It also stores the
         * view's on-screen size after scaling and its X scale, all as boxed Floats; views of any
         * other type get no values.
         */
        private void captureMatrix(TransitionValues transitionValues) {
            View view = transitionValues.view;
            if (!(view instanceof SubsamplingScaleImageView)) {
                return;
            }
            SubsamplingScaleImageView ssiv = (SubsamplingScaleImageView) view;
            Map<String, Object> values = transitionValues.values;


            if (!(ssiv.getSRotation() == 0 || ssiv.getSRotation() == 180)) {
                values.put(DRAWABLE_HEIGHT, (float) ssiv.getSWidth());
                values.put(DRAWABLE_WIDTH, (float) ssiv.getSHeight());
            } else {
                values.put(DRAWABLE_HEIGHT, (float) ssiv.getSHeight());
                values.put(DRAWABLE_WIDTH, (float) ssiv.getSWidth());
            }
            values.put(VIEW_HEIGHT, ssiv.getHeight() * ssiv.getScaleY());
            values.put(VIEW_WIDTH, ssiv.getWidth() * ssiv.getScaleX());
            values.put(VIEW_SCALE, ssiv.getScaleX());
        }


        @Override
        public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
            // Only the start values feed the math. The end values only supply the view to animate,
            // which must be a SubsamplingScaleImageView for the cast below.
            if (startValues == null || endValues == null || !valid) {
                return null;
            }
            Matrix matrix = new Matrix();

            float drawableWidth = (float) startValues.values.get(DRAWABLE_WIDTH);
            float drawableHeight = (float) startValues.values.get(DRAWABLE_HEIGHT);
            float viewWidth = (float) startValues.values.get(VIEW_WIDTH);
            float viewHeight = (float) startValues.values.get(VIEW_HEIGHT);
            float viewScale = (float) startValues.values.get(VIEW_SCALE);
            float scale;
            float calculateX = 0;
            float calculateY = 0;
            // Wide image: the scale makes the fitted image height fill SSIVUtil.viewHeight, and x
            // shifts left to centre it. E.g. a 200×100 image, start width 100, SSIVUtil size
            // 100×100 and view scale 1 give fitted height 50, scale 2 and x = -100·(2-1)·0.5 =
            // -50. Tall or square images use the mirrored rule on width and y, and a square one
            // gets no shift.
            if (drawableWidth > drawableHeight) {
                scale = SSIVUtil.viewHeight / (viewWidth * drawableHeight / drawableWidth);
                calculateX = -SSIVUtil.viewWidth * (drawableWidth / drawableHeight - 1) * 0.5f / viewScale;
            } else {
                scale = SSIVUtil.viewWidth / viewWidth;
                calculateY = -SSIVUtil.viewHeight * (drawableHeight / drawableWidth - 1) * 0.5f / viewScale;
            }
            matrix.setScale(scale, scale);

            // E.g. -12.5 becomes -12 and -12.6 becomes -13.
            calculateX = Math.round(calculateX);//四舍五入,负数时向大取
            calculateY = Math.round(calculateY);//四舍五入,负数时向大取

            matrix.postTranslate(calculateX, calculateY);

            float[] floats = new float[9];
            matrix.getValues(floats);

            // Animates from the identity matrix to the computed one. The evaluator writes each
            // frame into the same 9-float array, which MATRIX_PROPERTY.set then copies into a new
            // Matrix.
            return ObjectAnimator.ofObject((SubsamplingScaleImageView) endValues.view, MATRIX_PROPERTY, new FloatArrayEvaluator(new float[9]),
                    new float[][]{new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, floats});
        }
    }
}
