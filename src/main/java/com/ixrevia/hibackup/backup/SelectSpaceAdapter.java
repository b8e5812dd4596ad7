/*
 * Lists the USB drives by display name and keeps one chosen index, shown through the row icon's
 * selected state. getCurrentSelect lets the caller read which drive was picked. A tap moves the
 * choice and redraws only the old row and the new row.
 */
package com.ixrevia.hibackup.backup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.saf.SAFHelper;

import java.util.List;

/**
 * One row per USB drive; exactly one is chosen, the first one at the start.
 */
public class SelectSpaceAdapter extends RecyclerView.Adapter<SelectSpaceAdapter.ItemHolder> {
    private final Context context;
    private final List<SAFHelper.USBState> list;
    /**
     * An index into list. It is also 0 when the list is empty, where it points at no row.
     */
    private int currentSelect = 0;

    public SelectSpaceAdapter(Context context, List<SAFHelper.USBState> list) {
        this.context = context;
        this.list = list;
    }

    public int getCurrentSelect() {
        return currentSelect;
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_select_space, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        holder.name.setText(list.get(position).getDisPlayName());
        holder.select.setSelected(position == currentSelect);
        holder.itemView.setOnClickListener(v -> {
            int old = currentSelect;
            // The position is read from the holder at click time because the bound position may be
            // stale. Tapping the row that is already chosen just redraws it.
            currentSelect = holder.getAdapterPosition();
            notifyItemChanged(old);
            notifyItemChanged(currentSelect);
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        private final TextView name;
        private final ImageView select;

        ItemHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_space_name);
            select = itemView.findViewById(R.id.iv_space_select);
        }
    }
}
