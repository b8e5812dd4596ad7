/*
 * Shows image thumbnails from a list of HSFileItem in a RecyclerView, with each cell a square a
 * quarter of the screen wide and a selection mark shown while edit mode is on. The click,
 * long-click and touch listeners are kept on the adapter and attached to each item view when it is
 * created, so they must be set before views are made. selectRangeChange toggles selection across a
 * span of positions, reports each added or removed item to a ChooseDataChange listener, and asks
 * for a rebind of each touched row.
 */
package com.ixrevia.hibackup.localfile.localImage;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.data.HSFileItem;

import java.util.List;

public class LocalImageListAdapter extends RecyclerView.Adapter {
    private final int itemWidth;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private final Context context;
    private List<HSFileItem> list;
    protected View.OnTouchListener touchListener;
    private boolean isEdit;
    protected boolean itemEnable;
    protected ChooseDataChange chooseDataListener;

    public LocalImageListAdapter(Context context, List<HSFileItem> localFiles) {
        this.context = context;
        list = localFiles;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scale = context.getResources().getDisplayMetrics().density;
        // The screen width minus 8dp, with the dp value rounded to pixels, is split into four
        // columns. For example, a screen 1080px wide at density 2.0 gives 8*2+0.5 = 16.5,
        // truncated to 16, so each cell is (1080-16)/4 = 266px.
        itemWidth = (dm.widthPixels - (int) (8 * scale + 0.5f)) / 4; // decoration 8dp
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_local_image_list, parent, false);
        // Listeners are read only when a view is created, so a setter called later does not reach
        // views that already exist, and a null listener leaves the view without that handler.
        itemView.setOnClickListener(clickListener);
        itemView.setOnLongClickListener(longClickListener);
        itemView.setOnTouchListener(touchListener);
        return new ItemViewHolder(itemView, itemWidth);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        // The edit flag is passed at bind time, and setEdit does not notify, so the caller must
        // trigger a rebind for a mode change to show.
        viewHolder.bindView(context, list, position, isEdit);
    }

    public void refresh(List<HSFileItem> localFiles) {
        list = localFiles;
        // Swaps the list reference and rebinds every row, because the adapter cannot tell which
        // rows changed.
        notifyDataSetChanged();
    }

    public HSFileItem getItem(int position) {
        return list.get(position);
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public ChooseDataChange getChooseDataListener() {
        return chooseDataListener;
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        this.touchListener = listener;
    }


    /**
     * Returns with nothing changed if the range starts below zero or ends past the last index, and
     * a start after the end runs no loop. A selected item is always cleared, but an unselected one
     * is selected only while itemEnable is true. The listener hears about an item only when its
     * file path is non-null and non-empty.
     */
    public void selectRangeChange(int startPosition, int endPosition, boolean isSelected) {
        if (startPosition < 0 || endPosition >= list.size()) {
            return;
        }
        for (int i = startPosition; i <= endPosition; i++) {
            HSFileItem item = getItem(i);
            if (item != null) {
                if (item.isSelected()) {
                    item.setSelected(false);
                    if (chooseDataListener != null && list.get(i) != null && null != list.get(i).getFilePath() && !list.get(i).getFilePath().isEmpty()) {
                        chooseDataListener.chooseDataRemove(list.get(i));
                    }
                } else if (itemEnable) {
                    item.setSelected(true);
                    if (chooseDataListener != null && list.get(i) != null && null != list.get(i).getFilePath() && !list.get(i).getFilePath().isEmpty()) {
                        chooseDataListener.chooseDataAdd(list.get(i));
                    }
                }
                // Each non-null item in the range is notified, even one left unchanged because
                // itemEnable was false.
                notifySingleItemChangedWithoutChangePic(i);
            }
        }
    }

    public void setChooseDataListener(ChooseDataChange listener) {
        this.chooseDataListener = listener;
    }

    public void setItemEnable(boolean isEnable) {
        this.itemEnable = isEnable;
    }

    public void notifySingleItemChangedWithoutChangePic(int position) {
        // The non-null payload marks this as a partial change, so the item animator can rebind the
        // same holder. The payload version of onBindViewHolder is not overridden, so the full
        // bindView still runs.
        notifyItemChanged(position, true);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

    public static class ItemViewHolder extends BaseViewHolder {
        private final ImageView mImageView;
        private final ImageView mEditView;

        public ItemViewHolder(@NonNull View itemView, int itemWidth) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.iv_image);
            mEditView = itemView.findViewById(R.id.iv_selected);
            // Setting both sides to itemWidth makes every thumbnail a square before its first
            // layout.
            mImageView.getLayoutParams().width = itemWidth;
            mImageView.getLayoutParams().height = itemWidth;
        }

        public void bindView(Context context, List<HSFileItem> mList, int position, boolean isEdit) {
            if (isEdit) {
                mEditView.setVisibility(View.VISIBLE);
            } else {
                mEditView.setVisibility(View.GONE);
            }

            HSFileItem item = mList.get(position);
            // The mark's selected state follows the item's flag even while the mark is hidden, so
            // it is already correct when edit mode shows it.
            mEditView.setSelected(item.isSelected());


            // The cache key joins the file name and its modify date, so a file changed on disk
            // under the same name gets a new Glide cache entry instead of the old thumbnail.
            ObjectKey objectKey = new ObjectKey(item.getFileName() + item.getModifyDate());
            Glide.with(context)
                    .load(mList.get(position).getFilePath())
                    .placeholder(R.mipmap.g_pic_def)
                    .signature(objectKey)
                    .into(mImageView);
        }
    }

    /**
     * Receives each item that selectRangeChange selects or clears, so the owner can keep its own
     * selection list in step.
     */
    public interface ChooseDataChange {
        void chooseDataAdd(HSFileItem item);

        void chooseDataRemove(HSFileItem item);
    }
}
