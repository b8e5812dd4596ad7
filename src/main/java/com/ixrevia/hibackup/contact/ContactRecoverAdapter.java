/*
 * Shows one row per backup file of the current group, with a time formatted from the file name and
 * the contact count, and passes the row's item to IOnRecoverClick when its recover button is
 * tapped. refresh replaces the whole list and redraws every row.
 */
package com.ixrevia.hibackup.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.application.HSApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class ContactRecoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Swapped by reference in refresh; getItemCount calls size() on it, so it must not be null.
     */
    private List<ContactRecoverItemData> data;
    public IOnRecoverClick onRecoverClick;

    public ContactRecoverAdapter(Context context, List<ContactRecoverItemData> data, IOnRecoverClick onRecoverClick) {
        this.context = context;
        this.data = data;
        this.onRecoverClick = onRecoverClick;
    }

    public void refresh(List<ContactRecoverItemData> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.contact_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemHolder itemHolder = (ItemHolder) holder;
        itemHolder.bindData(data.get(position));
        // The listener captures the position at bind time and reads the item from the current list
        // when it is tapped.
        itemHolder.recover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecoverClick.onRecoverClick(data.get(position));
            }
        });

    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        private TextView time;
        private TextView num;
        private TextView recover;
        private Locale mLocale;
        private boolean isEN;

        public ItemHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.time);
            num = itemView.findViewById(R.id.num);
            recover = itemView.findViewById(R.id.recover);
            // Read from the application context when the holder is created; isEN decides the
            // day-first order in formatTime.
            mLocale = HSApplication.getContext().getResources().getConfiguration().locale;
            isEN = mLocale.getLanguage().equals("en");
        }

        public void bindData(ContactRecoverItemData data) {
            time.setText(formatTime(data.time));
            num.setText(data.num);
        }

        // 获取当前年份
        private static String getCurrentYear_Today() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy");
            return format.format(new Date());
        }

        /**
         * Takes the part after the last underscore, splits it on '-', and reads the fields as
         * year, month, day, hour and minute. The year is dropped when it equals the current year,
         * and English puts the day first. For example, fields Y, M, D, h, m in the current year
         * give "D-M     h:m" in English and "M-D     h:m" otherwise. Fewer than five fields throw,
         * and then the raw name is returned.
         */
        private String formatTime(String time) {
            try {
                String date = time.substring(time.lastIndexOf("_") + 1);
                String[] dateStrs = date.split("-");
                if (getCurrentYear_Today().equals(dateStrs[0])) {
                    if (isEN) {
                        return dateStrs[2] + "-" + dateStrs[1] + "     " + dateStrs[3] + ":" + dateStrs[4];
                    } else {
                        return dateStrs[1] + "-" + dateStrs[2] + "     " + dateStrs[3] + ":" + dateStrs[4];
                    }
                } else {
                    if (isEN) {
                        return dateStrs[2] + "-" + dateStrs[1] + "-" + dateStrs[0] + "     " + dateStrs[3] + ":" + dateStrs[4];
                    } else {
                        return dateStrs[0] + "-" + dateStrs[1] + "-" + dateStrs[2] + "     " + dateStrs[3] + ":" + dateStrs[4];
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return time;
            }
        }
    }

    public interface IOnRecoverClick {
        void onRecoverClick(ContactRecoverItemData data);
    }
}
