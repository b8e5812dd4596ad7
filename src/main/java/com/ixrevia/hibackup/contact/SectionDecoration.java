/*
 * Draws a sticky group header over the top of a RecyclerView. On each draw pass it takes the first
 * visible adapter position, asks the callback for that position's group name, fills a fixed-height
 * bar at the top padding, and writes the name inside it. When the first visible row is the last of
 * its group and its bottom has scrolled above the bar height, the bar moves up with that row, so
 * the next group's header seems to push it away. The layout manager passed in must be a
 * LinearLayoutManager, because it is cast on every draw.
 */
package com.ixrevia.hibackup.contact;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.utils.DensityUtil;

/**
 * Desc：需自己传一个adapter,有getGroupName方法(用于获取选项卡)
 */
public class SectionDecoration extends RecyclerView.ItemDecoration {

    private static final String TAG = "SectionDecoration";
    private int position = 0;
    private TitleDecorationCallback adapter;
    private Paint paint;
    private TextPaint textPaint;
    /**
     * Bar height in pixels, 30dp converted once at construction; both the bar and the text
     * centring use it.
     */
    private int mTitleHeight;
    private Context context;
    private String titleText;
    private Rect textRect;
    private RecyclerView.LayoutManager layoutManager;

    public SectionDecoration(Context context, TitleDecorationCallback decorationCallback, RecyclerView.LayoutManager layoutManager) {
        Resources resources = context.getResources();
        this.context = context;
        this.adapter = decorationCallback;
        this.layoutManager = layoutManager;

        paint = new Paint();
        paint.setColor(resources.getColor(R.color.c_1AFFFFFF));

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(DensityUtil.dip2px(context, 12));
        textPaint.setColor(resources.getColor(R.color.white));
        textPaint.setTextAlign(Paint.Align.LEFT);

        mTitleHeight = DensityUtil.dip2px(context, 30);
        textRect = new Rect();
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // Throws ClassCastException for any other layout manager. When nothing is visible the
        // result is -1, which the range check below rejects.
        position = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();//获取第一个可见条目下标
        RecyclerView.ViewHolder holder = parent.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            View view = parent.findViewHolderForAdapterPosition(position).itemView;
            //预留最后一个不绘制头部
            if (parent.getAdapter() != null && position > -1 && position < parent.getAdapter().getItemCount() - 1) {
                //获取头部title
                titleText = adapter.getGroupName(position);

                // An empty or null group name means this row gets no header.
                if (TextUtils.isEmpty(titleText)) {
                    return;
                }
                //第一个item
                if (position==0&&view.getTop() == parent.getPaddingTop()) {
                    // The list is unscrolled, with the first row flush at the top padding, so no
                    // header is drawn over it.
                    return;
                }

                int left = parent.getPaddingLeft();
                int right = parent.getWidth() - parent.getPaddingRight();
                int top = parent.getPaddingTop();
                int bottom = top + mTitleHeight;

                // Example with a 90px bar: if the row's bottom is at 40px, the bar spans -50..40
                // and is partly off screen. The row's bottom is compared with the bar height, not
                // with the padding plus the height.
                if (isLastLineInGroup(position, parent, view) && view.getBottom() < mTitleHeight) {
                    bottom = view.getBottom();
                    top = bottom - mTitleHeight;
                }
                c.drawRect(left, top, right, bottom, paint);//绘制头部分割线

                if (bottom < mTitleHeight / 4) {
                    position++;
                }
                textPaint.setColor(context.getResources().getColor(R.color.white));
                //文字在矩形内垂直居中
                textPaint.getTextBounds(titleText, 0, titleText.length(), textRect);
                int x = left + DensityUtil.dip2px(context, 14);
                // Baseline = top + (bar height - text height) / 2 + text height. Example: a 90px
                // bar and 30px-high text give a baseline at top + 60, so the glyphs sit in the
                // middle of the bar.
                int y = top + ((mTitleHeight - textRect.height()) / 2) + textRect.height();

                c.drawText(titleText, x, y, textPaint);//绘制title
            }
        }
    }

    /**
     * Reports whether the next position has a different group name. Callers pass only positions
     * below itemCount - 1, so position + 1 is a valid index. The name at position is already known
     * to be non-empty, so equals is not called on null.
     */
    private boolean isLastLineInGroup(int position, RecyclerView parent, View view) {
        String group = adapter.getGroupName(position);
        String nextGroup = adapter.getGroupName(position + 1);
        if (group.equals(nextGroup)) {
            return false;
        }
        return true;
    }

    /**
     * recyclerAdapter中实现此接口
     */
    public interface TitleDecorationCallback {
        /**
         * Returns the label shown for the row at this adapter position. Returning null or an empty
         * string suppresses the header.
         */
        String getGroupName(int position);
    }
}
