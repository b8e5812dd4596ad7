/*
 * Turns a contact list sorted by group letter into one flat list of rows in which a header row
 * comes before each group, and shows it in a RecyclerView. refresh rebuilds the rows and the
 * ordered list of group letters, which the index bar reads through getHeaderList.
 * getPositionForSelection maps a letter to its header row for scrolling. getGroupName gives
 * SectionDecoration the group of any row. Header rows and contact rows use different view types,
 * layouts and holders.
 */
package com.ixrevia.hibackup.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.data.ContactInfo;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements SectionDecoration.TitleDecorationCallback {

    //类型
    private static final int TYPE_HEADER = 0;   //header
    /**
     * Returned by getItemViewType; onCreateViewHolder picks the layout by this value and
     * onBindViewHolder picks the holder by its class.
     */
    private static final int TYPE_NORMAL = 1;   //item

    //数据源
    private List<ContactInfo> data = new ArrayList<>();
    /**
     * Group letters in list order, one per header row; the activity passes them to the index bar.
     */
    private List<String> headerList = new ArrayList<>();

    private Context context;

    public ContactAdapter(Context context) {
        this.context = context;
    }

    //加入数据

    public void refresh(List<ContactInfo> infos) {
        // Both lists are cleared first so a reload on resume does not add rows twice. An empty
        // input leaves both lists empty.
        data.clear();
        headerList.clear();
        changeData(infos);
        notifyDataSetChanged();
    }

    /**
     * The input must already be sorted so each group is contiguous, or a letter would get a second
     * header. For example groups A, A, B, # give rows [header A, A1, A2, header B, B1, header #,
     * #1] and headers [A, B, #].
     */
    private void changeData(List<ContactInfo> infos) {
        if (infos.size() > 0) {
            ContactInfo preInfo = new ContactInfo(infos.get(0).getFirstPinyin());
            preInfo.setHeader(true);
            preInfo.setFirstPinyin(infos.get(0).getFirstPinyin());
            data.add(preInfo);
            headerList.add(infos.get(0).getFirstPinyin());
            // The loop starts at 0 with preInfo already holding group 0's letter, so the first
            // contact joins the header made above instead of getting a second one.
            for (int i = 0; i < infos.size(); i++) {
                if (!preInfo.getFirstPinyin().equals(infos.get(i).getFirstPinyin())) {
                    preInfo = new ContactInfo(infos.get(i).getFirstPinyin());
                    preInfo.setHeader(true);
                    preInfo.setFirstPinyin(infos.get(i).getFirstPinyin());
                    data.add(preInfo);
                    headerList.add(infos.get(i).getFirstPinyin());
                }
                data.add(infos.get(i));
            }
        }
    }

    public List<String> getHeaderList() {
        return headerList;
    }

    /**
     * Returns the first row whose group letter, uppercased, equals the given char code. Because
     * each header comes before its group, that row is the header. It returns -1 if no group
     * matches.
     */
    public int getPositionForSelection(int section) {
        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).getFirstPinyin().toUpperCase().charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        if (viewType == TYPE_HEADER)
            return new HeaderHolder(LayoutInflater.from(context).inflate(R.layout.contact_header_view, viewGroup, false));
        else
            return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.contact_item_view, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The holder class decides how the row is bound, matching the view type getItemViewType
        // gave for the same position.
        if (viewHolder instanceof HeaderHolder) {
            ((HeaderHolder) viewHolder).bindData(data.get(i));
        } else if (viewHolder instanceof ItemHolder) {
            ((ItemHolder) viewHolder).bindData(data.get(i));
        }

    }

    @Override
    public int getItemViewType(int position) {
        return data.get(position).isHeader() ? TYPE_HEADER : TYPE_NORMAL;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Header rows carry their group letter too, so a header also reports the group it starts.
     */
    @Override
    public String getGroupName(int position) {
        return data.get(position).getFirstPinyin();
    }

    public static class HeaderHolder extends RecyclerView.ViewHolder {
        private TextView title;

        public HeaderHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }

        public void bindData(ContactInfo info) {
            title.setText(info.getFirstPinyin());
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        private TextView title;

        public ItemHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
        }

        public void bindData(ContactInfo info) {
            title.setText(info.getName());
        }
    }
}
