/*
 * Vertical, centered menu cell that stacks an icon above a 14sp label, both wrap-content. All
 * three constructors funnel into init, which builds the two children once. setPopMenuItem then
 * fills them from an item. A private helper can scale a view to a given factor over 80 ms.
 */
package com.ixrevia.hibackup.view.UploadSpringPop;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PopSubView extends LinearLayout {

    private ImageView icon;
    private TextView textView;
    private static final float factor = 1.2f;

    public PopSubView(Context context) {
        this(context, null);
    }

    public PopSubView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PopSubView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.VERTICAL);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(icon, iconParams);

        textView = new TextView(context);
        // 上传文件的Menu的字体
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = 0;
        addView(textView, textParams);
    }

    /**
     * A null item leaves the current icon and label untouched rather than clearing them.
     */
    public void setPopMenuItem(PopMenuItem item) {
        if (item == null) {
            return;
        }
        icon.setImageDrawable(item.getDrawable());
        textView.setText(item.getTitle());
    }


    /**
     * Animates both axes to an absolute scale, so 1.2 means a fifth larger than unscaled, not a
     * fifth larger than the view's current scale.
     */
    private void scaleViewAnimation(View v, float factor) {
        v.animate().scaleX(factor).scaleY(factor).setDuration(80).start();
    }
}
