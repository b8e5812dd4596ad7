/*
 * Floating upload button anchored bottom-end over the activity's content, whose click toggles a
 * spring pop menu. The Builder collects the activity, margins and listeners, and the private
 * constructor copies them before calling initView. initView at once attaches a Lottie-animated
 * FrameLayout to android.R.id.content. Each click then creates, hides or reshows a PopMenu while
 * playing the open or close animation. show, hide and removeView manage the button layer and the
 * isShowing flag.
 */
package com.ixrevia.hibackup.view.UploadSpringPop;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

public class UploadMenu extends BaseMenu {

    /**
     * attachToActivity must be called, because the constructor reads the activity's display
     * metrics immediately; margins are given in dp and converted in initView.
     */
    public static class Builder {
        private Activity activity;
        private int duration = DEFAULT_DURATION;
        private int mRightMargin = DEFAULT_RIGHT_MARGIN;
        private int mEndMargin = DEFAULT_END_MARGIN;
        private View.OnClickListener onClickListener;
        private int inx;
        private View.OnClickListener onUploadOnclick;

        public Builder Inx(int inx) {
            this.inx = inx;
            return this;
        }

        public Builder attachToActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder duration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder rightMargin(int rightMargin) {
            this.mRightMargin = rightMargin;
            return this;
        }

        public Builder endMargin(int endMargin) {
            this.mEndMargin = endMargin;
            return this;
        }

        public Builder setOutClickListener(View.OnClickListener onClickListener) {
            this.onClickListener = onClickListener;
            return this;
        }

        public Builder setUploadClickListener(View.OnClickListener onClickListener) {
            this.onUploadOnclick = onClickListener;
            return this;
        }

        public UploadMenu build() {
            return new UploadMenu(this);
        }
    }

    private static final int POP_TYPE = 1;

    private static final int DEFAULT_DURATION = 300;

    private static final int DEFAULT_RIGHT_MARGIN = 14;
    private static final int DEFAULT_END_MARGIN = 72;


    private int mScreenHeight;
    private View.OnClickListener onClickListener;
    private int mInx;


    /**
     * Field initializers such as mSpringSystem run before this body even though they are declared
     * below it. Every field must be assigned before initView, which reads mActivity, the margins
     * and the listeners. A builder without an activity throws NullPointerException at
     * getResources.
     */
    private UploadMenu(Builder builder) {
        this.mActivity = builder.activity;
        this.mDuration = builder.duration;
        this.mRightMargin = builder.mRightMargin;
        this.mEndMargin = builder.mEndMargin;
        this.onClickListener = builder.onClickListener;
        this.onUploadOnclick = builder.onUploadOnclick;
        this.mScreenWidth = mActivity.getResources().getDisplayMetrics().widthPixels;
        this.mScreenHeight = mActivity.getResources().getDisplayMetrics().heightPixels;
        this.mInx = builder.inx;
        initView();
    }

    /**
     * Changes only through show, hide and removeView, not when the layout is first attached in
     * initView.
     */
    private boolean isShowing = false;
    private Activity mActivity;
    private SpringSystem mSpringSystem = SpringSystem.create();
    private PopMenu popMenu;
    private int mScreenWidth;
    private FrameLayout mAnimateLayout;
    private int mDuration;
    private int mRightMargin;
    private int mEndMargin;
    private View.OnClickListener onUploadOnclick;

    @Override
    public void show() {
        if (mAnimateLayout != null) {
            mAnimateLayout.setVisibility(View.VISIBLE);

            isShowing = true;
        }
    }

    /**
     * Runs the layout's click listener directly, so code can toggle the pop menu as a tap would;
     * mAnimateLayout is always set by the constructor.
     */
    public void showClick() {
        mAnimateLayout.callOnClick();
    }


    @Override
    public void hide() {
        if (mAnimateLayout != null) {
            mAnimateLayout.setVisibility(View.GONE);
            isShowing = false;
        }
    }

    /**
     * Detaches the button from the same content container initView added it to; mAnimateLayout
     * keeps its reference.
     */
    public void removeView(){
        if (mAnimateLayout != null) {
            ViewGroup decorView = (ViewGroup)mActivity.getWindow().getDecorView();
            ViewGroup contentView = decorView.findViewById(android.R.id.content);
            contentView.removeView(mAnimateLayout);
            isShowing = false;
        }
    }

    @Override
    void initView() {
        mAnimateLayout = new FrameLayout(mActivity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        // The margins are converted from dp; the defaults of 14 and 72 dp become 28 and 144 px at
        // density 2.
        params.rightMargin = dp2px(mActivity, mRightMargin);
        params.bottomMargin = dp2px(mActivity, mEndMargin);

        mAnimateLayout.setLayoutParams(params);
        final LottieAnimationView mCloseIv = new LottieAnimationView(mActivity);

        // Loads the open animation up front so the button has a composition to draw before any
        // click.
        mCloseIv.setAnimation("id_uploadmenu_open.json");

        mAnimateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores clicks once the activity is destroyed or finishing, so no pop menu is
                // attached to a dying window.
                if (mActivity == null || mActivity.isDestroyed() || mActivity.isFinishing()) {
                    return;
                }
                // A null popMenu means no menu exists yet or the last one was closed, so a fresh
                // one is built; startUploadFile already shows it.
                if (popMenu == null) {
                    if (onUploadOnclick != null) onUploadOnclick.onClick(v);
                    mCloseIv.setAnimation("id_uploadmenu_open.json");
                    popMenu = startUploadFile(mActivity, onClickListener);
                    // A click inside the pop menu closes it the way the button does and clears
                    // popMenu, so the next button click builds a new menu. The null check stops it
                    // from acting after the button has already closed the menu.
                    popMenu.setiPopMenuClickListener(new PopMenu.IPopMenuClick() {
                        @Override
                        public void onPopMenuClick() {
                            if (popMenu != null) {
                                mCloseIv.setAnimation("id_uploadmenu_close.json");
                                popMenu.hide();
                                popMenu = null;
                                mCloseIv.playAnimation();
                            }
                        }
                    });
                    // Moves the button to the end of the content view's children so it draws above
                    // anything added since.
                    mAnimateLayout.bringToFront();
                    mCloseIv.playAnimation();
                } else {
                    // An existing menu that is showing is hidden and discarded; a hidden one is
                    // reshown and kept.
                    if (popMenu.isShowing()) {
                        mCloseIv.setAnimation("id_uploadmenu_close.json");
                        mCloseIv.playAnimation();
                        popMenu.hide();
                        popMenu = null;

                    } else {
                        mCloseIv.setAnimation("id_uploadmenu_open.json");
                        mCloseIv.playAnimation();
                        popMenu.show();
                        mAnimateLayout.bringToFront();
                    }
                }
            }
        });
        FrameLayout.LayoutParams closeLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        mAnimateLayout.addView(mCloseIv, closeLayoutParams);

        // Adding to android.R.id.content rather than the decor view places the bottom-end gravity
        // within the app's content area.
        ViewGroup decorView = (ViewGroup)mActivity.getWindow().getDecorView();
        ViewGroup contentView = decorView.findViewById(android.R.id.content);
        contentView.addView(mAnimateLayout);
    }

    public boolean isShowing() {
        return isShowing;
    }


    /**
     * Builds a PopMenu with tension 50 and friction 4, passes onClickListener as its outside-click
     * handler, and shows it before returning it.
     */
    public PopMenu startUploadFile(Activity activity, View.OnClickListener onClickListener) {
        PopMenu popMenu = new PopMenu.Builder()
                .attachToActivity(activity)
                .setOutListener(onClickListener)
                .tension(50)
                .friction(4)
                .build();
        popMenu.show();
        return popMenu;
    }


    /**
     * Starts a rebound spring at direction0; setEndValue then drives view.translationY toward
     * direction1 on each update, with the Origami tension and friction converted by SpringConfig.
     */
    private void animateViewDirection(final View view, float direction0, float direction1, double tension, double friction) {
        Spring spring = mSpringSystem.createSpring();
        spring.setCurrentValue(direction0);
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(tension, friction));
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring motionSpring) {
                view.setTranslationY((float) motionSpring.getCurrentValue());
            }
        });
        spring.setEndValue(direction1);
    }

    /**
     * applyDimension multiplies dp by the display density and the cast truncates, so 14 dp at
     * density 2.75 gives 38.5, returned as 38.
     */
    private int dp2px(Context context, int dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics()));
    }
}
