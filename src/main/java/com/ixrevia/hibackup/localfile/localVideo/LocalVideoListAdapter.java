/*
 * Binds a list of HSFileItem videos to a grid of square cells sized from the screen width. Each
 * cell shows a frame loaded by Glide and, in edit mode, a selection mark taken from the item's
 * selected flag. The caller's click and long-click listeners are attached to the cell view itself,
 * so the callbacks receive the view and must map it back to a position. refresh swaps in a new
 * list. setEdit only stores the flag, so the change shows only after the adapter is notified.
 */
package com.ixrevia.hibackup.localfile.localVideo;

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
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.data.HSFileItem;

import java.util.List;

/**
 * Shows local videos as a two-column grid of square cells with a frame of each video. The
 * constructor casts the context to Activity.
 */
public class LocalVideoListAdapter extends RecyclerView.Adapter<LocalVideoListAdapter.ItemViewHolder> {
    private final int itemWidth;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    private final Context context;
    private List<HSFileItem> list;
    private boolean isEdit;

    public LocalVideoListAdapter(Context context, List<HSFileItem> localFiles) {
        this.context = context;
        list = localFiles;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        float scale = context.getResources().getDisplayMetrics().density;
        // Subtracts 8dp from the screen width and halves the rest. For example, a 1080-pixel
        // screen at density 3.0 gives 8*3+0.5 = 24.5, truncated to 24, so each cell is (1080-24)/2
        // = 528 pixels.
        itemWidth = (dm.widthPixels - (int) (8 * scale + 0.5f)) / 2; // decoration 8dp
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Listeners are attached when a holder is created, so they must be set before the first
        // layout.
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_local_image_list, parent, false);
        itemView.setOnClickListener(clickListener);
        itemView.setOnLongClickListener(longClickListener);
        return new ItemViewHolder(itemView, itemWidth);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.bindView(context, list.get(position), isEdit);
    }

    public void refresh(List<HSFileItem> localFiles) {
        // Keeps the reference to the passed list, so later changes to that list show up on the
        // next bind.
        list = localFiles;
        notifyDataSetChanged();
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setEdit(boolean isEdit) {
        // Only stores the flag, and cells already on screen keep their old state until the adapter
        // is notified.
        this.isEdit = isEdit;
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mImageView;
        private final ImageView mEditView;

        ItemViewHolder(@NonNull View itemView, int itemWidth) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.iv_image);
            mEditView = itemView.findViewById(R.id.iv_selected);
            // Setting both sides to itemWidth makes every thumbnail square.
            mImageView.getLayoutParams().width = itemWidth;
            mImageView.getLayoutParams().height = itemWidth;
        }

        void bindView(Context context, HSFileItem item, boolean isEdit) {
            mEditView.setVisibility(isEdit ? View.VISIBLE : View.GONE);
            mEditView.setSelected(item.isSelected());
            // The cache key includes name and modify date, so a rewritten file gets a new frame.
            Glide.with(context)
                    .load(item.getFilePath())
                    .placeholder(R.mipmap.new_vid_def)
                    .signature(new ObjectKey(item.getFileName() + item.getModifyDate()))
                    .into(mImageView);
        }
    }
}
