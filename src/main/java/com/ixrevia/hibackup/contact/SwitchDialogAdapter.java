/*
 * Shows each string of the given array as one row, formatting its text through the contact_of
 * string resource. Tapping a row hands that row's string to the IOnClick callback. The array and
 * the callback are stored as given, and the row count is the array's length.
 */
package com.ixrevia.hibackup.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.utils.UtilKt;

public class SwitchDialogAdapter extends RecyclerView.Adapter<SwitchDialogAdapter.ItemViewHolder> {
    private String[] data;
    private Context context;
    private IOnClick onClickListener;

    public SwitchDialogAdapter(Context context, String[] data, IOnClick onClickListener) {
        this.context = context;
        this.data = data;
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.switch_contact_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // The resource text is the format pattern, and this row's string is its only argument.
        holder.title.setText(String.format(UtilKt.getString(R.string.contact_of),data[position]));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured when this row was bound, so the callback gets the
                // same string the row displays.
                onClickListener.OnClick(data[position]);

            }
        });
    }

    @Override
    public int getItemCount() {
        return data.length;
    }

    protected static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }
    }

    public interface IOnClick {
        void OnClick(String data);
    }
}
