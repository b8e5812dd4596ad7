/*
 * RecyclerView adapter that lists HSFileItem rows and can add one extra footer row after the last
 * file. getItemCount and getItemViewType both treat the last position as the footer while
 * hasFooter is set. onCreateViewHolder inflates either the footer layout or the file-row layout,
 * and onBindViewHolder sends file rows to FileViewHolder.bindView. The click, long-click and
 * delete listeners are copied into each FileViewHolder when it is created, so they must be set on
 * the adapter before the list first lays out its rows.
 */
package com.ixrevia.hibackup.localfile;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.util.Util;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.data.HSTypeResource;
import com.ixrevia.hibackup.utils.FileUtil;
import com.ixrevia.hibackup.utils.ToolUtils;
import com.ixrevia.hibackup.view.IFileMoreOnClick;
import com.ixrevia.hibackup.view.MiddleMultilineTextView;
import com.ixrevia.hibackup.view.SwipeItemLayout;

import java.util.List;

/**
 * Adapter for the file list, with an optional footer row after the last file. Whether the footer
 * row exists depends on hasFooter, which addFooterView also turns on.
 */
public class FileListAdapter extends RecyclerView.Adapter{
    /**
     * View-type codes returned by getItemViewType: NORMAL (0) for file rows and FOOTER (1) for the
     * trailing footer row.
     */
    public static final int NORMAL = 0;
    public static final int FOOTER = NORMAL +1;

    protected Context mContext;
    /**
     * Read by getItemCount, getItemViewType and isFooterView, so changing it changes the row count
     * and which position is the footer.
     */
    private boolean hasFooter;

    /**
     * Entries may be null; bindView shows such rows as a loading placeholder instead of file
     * details.
     */
    protected List<HSFileItem> itemLists;
    protected boolean isEdit;
    /**
     * Passed to each bindView call and turned into the row's "open"/"close" tag there.
     */
    private boolean swipe = true;

    protected SwipeItemLayout.OnLongClickListener longClickListener;
    protected SwipeItemLayout.OnClickListener clickListener;
    protected SwipeItemLayout.OnClickListener deleteClickListener;
    protected boolean isMusicCatgory;

    /**
     * Set once by addFooterView, where being non-null makes any later call do nothing. The footer
     * row that is shown is inflated from item_footer_view.
     */
    private View VIEW_FOOTER;
    private String footerText;

    public void setSwipe(boolean swipe) {
        this.swipe = swipe;
    }

    /**
     * Holds the footer row's container, whose visibility follows hasFooter, and its text view,
     * which shows footerText.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder{
        LinearLayout llFooterView;
        TextView content;
        public FooterViewHolder(@NonNull View view) {
            super(view);
            llFooterView = view.findViewById(R.id.llFooterView);
            content = view.findViewById(R.id.content);
        }
    }

    public FileListAdapter(Context mContext, List<HSFileItem> itemLists, boolean isEdit) {
        super();
        this.itemLists = itemLists;
        this.mContext = mContext;
        this.isEdit = isEdit;
    }
    public FileListAdapter(Context mContext, List<HSFileItem> itemLists, boolean isEdit, boolean isMusicCatgory) {
        super();
        this.itemLists = itemLists;
        this.mContext = mContext;
        this.isEdit = isEdit;
        this.isMusicCatgory = isMusicCatgory;
    }

    /**
     * A file row gets the listeners the adapter holds at this moment; setting a listener later
     * does not reach holders that already exist.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if(viewType == FOOTER){
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_footer_view,parent,false);
            return new FooterViewHolder(view);
        }
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_file_list, parent, false);
        FileViewHolder holder = new FileViewHolder(mContext,view);
        holder.setClickListener(clickListener);
        holder.setDeleteClickListener(deleteClickListener);
        holder.setLongClickListener(longClickListener);
        return holder;

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer's text and visibility are refreshed on every bind, so setFooterText and
        // setHasFooter take effect once that row is rebound.
        if(holder instanceof FooterViewHolder){
            ((FooterViewHolder)holder).content.setText(footerText);
            ((FooterViewHolder)holder).llFooterView.setVisibility(hasFooter?View.VISIBLE:View.GONE);
        }
        // Stops here for the footer position, so bindView is never asked for index
        // itemLists.size().
        if (isFooterView(position))
            return;

        if(holder instanceof  FileViewHolder){
            ((FileViewHolder) holder).bindView(itemLists,position,isEdit,swipe, isMusicCatgory);
        }
    }

    /**
     * Only the first call has any effect. Turning on hasFooter before notifying makes
     * getItemCount() - 1 the new footer index: with 5 files the count becomes 6 and position 5 is
     * reported as inserted.
     */
    public void addFooterView(View footView) {
        if (VIEW_FOOTER != null) {
            return;
        }
        footView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.VIEW_FOOTER = footView;
        if (!hasFooter) {
            hasFooter = true;
            notifyItemInserted(getItemCount() - 1);
        }

    }

    private boolean haveFooterView() {
        return VIEW_FOOTER != null;
    }

    /**
     * True only for the last position while hasFooter is set, e.g. position 3 of 3 files plus the
     * footer.
     */
    private boolean isFooterView(int position) {
        return hasFooter && position == getItemCount() - 1;
    }

    /**
     * Notifies the last position, which is the footer row while hasFooter is set.
     */
    public void setFooterText(String footerText) {
        this.footerText = footerText;
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        // The footer adds exactly one position: 3 files give a count of 4, with the footer at
        // index 3.
        if (hasFooter) {
            return itemLists.size() +1;
        }else {
            return itemLists.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        return hasFooter && position == getItemCount() - 1 ?FOOTER:NORMAL;
    }


    public boolean isHasFooter() {
        return hasFooter;
    }

    /**
     * Sends no notification, so the caller must refresh the list for the row count to change on
     * screen.
     */
    public void setHasFooter(boolean hasFooter) {
        this.hasFooter = hasFooter;
    }

    public void setLongClickListener(SwipeItemLayout.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setClickListener(SwipeItemLayout.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setDeleteClickListener(SwipeItemLayout.OnClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    /**
     * Replaces the list reference instead of copying the items, then redraws every row.
     */
    public void refresh(List<HSFileItem> fileItems,boolean isEdit){
        itemLists = fileItems;
        this.isEdit = isEdit;
        notifyDataSetChanged();
    }

    /**
     * Each file item, or null entry, becomes one section in list order.
     */
    public Object[] getSections() {
        return itemLists.toArray();
    }

    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    // Clamps the position to the last item index
    public int getSectionForPosition(int position) {
        // With 10 items, position 12 becomes 9. With an empty list the position is returned
        // unchanged.
        return position>= itemLists.size() && itemLists.size()>0 ? itemLists.size() -1 : position;
    }

    /**
     * Holds the views of one file row. bindView fills them for a position and connects the row's
     * click, long-click, delete and "more" actions to the listeners given to this holder.
     */
    public static class FileViewHolder extends BaseViewHolder {
        private Context mContext;
        public TextView tvFileTime;
        public TextView tvFileSize;
        public ImageView imgChoiceBox;
        public ImageView imgFileImage;
        public ImageView imgMoreOperate;
        public MiddleMultilineTextView tvFileName;
        private IFileMoreOnClick fileMoreOnClick;

        private SwipeItemLayout.OnLongClickListener longClickListener;
        private SwipeItemLayout.OnClickListener clickListener;
        private SwipeItemLayout.OnClickListener deleteClickListener;

        private View loadingView;
        private View contentView;
        public View main;
        public View delete;

        public void setLoadingView(View loadingView) {
            this.loadingView = loadingView;
        }

        public void setLongClickListener(SwipeItemLayout.OnLongClickListener longClickListener) {
            this.longClickListener = longClickListener;
        }

        public void setClickListener(SwipeItemLayout.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public void setDeleteClickListener(SwipeItemLayout.OnClickListener deleteClickListener) {
            this.deleteClickListener = deleteClickListener;
        }

        public FileViewHolder(Context mContext, View view){
            super(view);
            this.mContext = mContext;
            // The "more" button callback exists only when the context implements IFileMoreOnClick;
            // otherwise tapping that button does nothing.
            if(mContext instanceof IFileMoreOnClick){
                fileMoreOnClick = (IFileMoreOnClick) mContext;
            }

            loadingView = view.findViewById(R.id.loading_view);
            contentView = view.findViewById(R.id.content_view);

            tvFileName = view.findViewById(R.id.file_name);
            tvFileTime = view.findViewById(R.id.file_time);
            tvFileSize = view.findViewById(R.id.file_size);
            imgFileImage = view.findViewById(R.id.file_image);
            imgChoiceBox = view.findViewById(R.id.choice_box);

            imgMoreOperate = view.findViewById(R.id.imgMoreOperate);
            main = view.findViewById(R.id.main_item);
            delete = view.findViewById(R.id.delete_item);
        }

        public void bindView(List<HSFileItem> fileItems,final int position,boolean isEdit,boolean swipe, boolean isMusicCatgory){
            // An empty list leaves the recycled views exactly as they were.
            if(fileItems.size() == 0){
                return;
            }

            final HSFileItem fileItem = fileItems.get(position);
            // A null entry shows the loading view and hides the content, while the choice box and
            // listeners below are still set up.
            if(fileItem == null){
                loadingView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);
            }else{
                loadingView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);

                // Files show their time, size and "more" button. Directories clear the time and
                // size text, and the empty size text later centres the name.
                if(!fileItem.isDirectory()){
                    imgMoreOperate.setVisibility(View.VISIBLE);
                    tvFileTime.setText(ToolUtils.formatTime(fileItem.getModifyDate(),"yyyy-MM-dd HH:mm"));
                    tvFileSize.setText(FileUtil.formatFromSizeByByte(fileItem.getSize()));
                    tvFileTime.setVisibility(View.VISIBLE);
                    tvFileSize.setVisibility(View.VISIBLE);
                }else {
                    imgMoreOperate.setVisibility(View.GONE);
                    tvFileTime.setText("");
                    tvFileTime.setVisibility(View.GONE);
                    tvFileSize.setText("");
                    tvFileSize.setVisibility(View.GONE);
                }

                String extensionName = FileUtil.getExtensionName(fileItem.getFileName());
                // The context must be an Activity, or this cast throws a ClassCastException.
                Activity activity = (Activity) mContext;


                // Video files load a thumbnail from the file path, with a placeholder shown while
                // it loads.
                if(HSTypeResource.get().isVideoFile(extensionName)){
                    Glide.with(mContext).load(fileItems.get(position).getFilePath())
                            .placeholder(R.mipmap.new_vid_def).into(imgFileImage);
                }else {
                    // A name with no extension is given the folder icon. In a music category every
                    // other file gets the music icon.
                    if(extensionName==null ){
                        Glide.with(mContext).load(R.mipmap.folder).into(imgFileImage);
                    }else if(isMusicCatgory){
                        Glide.with(mContext).load(R.mipmap.mus).into(imgFileImage);
                    }else if(Util.isOnMainThread() && activity != null && !activity.isDestroyed()){
                        Glide.with(mContext).load(HSTypeResource.getFileIconId(extensionName)).into(imgFileImage);
                    }
                }

                tvFileName.setText(fileItem.getFileName());
            }


            // The box is reset to unchecked first, because a recycled view may still show a
            // previous row's checked state.
            imgChoiceBox.setImageResource(R.mipmap.box_def);
            if(fileItem != null && fileItem.isSelected()){
                imgChoiceBox.setImageResource(R.mipmap.sel_che_def);
            }
            // Edit mode shows the choice box and hides the "more" button.
            if(isEdit){
                imgChoiceBox.setVisibility(View.VISIBLE);
                imgMoreOperate.setVisibility(View.GONE);
            }else {
                imgChoiceBox.setVisibility(View.GONE);
            }

            // Directories never show the choice box or the "more" button, even in edit mode.
            if(fileItem!=null && fileItem.isDirectory()){
                imgMoreOperate.setVisibility(View.GONE);
                imgChoiceBox.setVisibility(View.GONE);
            }

            // The listener keeps the position and item from this bind; a null item makes the tap
            // do nothing.
            imgMoreOperate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(fileMoreOnClick!=null && fileItem!= null){
                        fileMoreOnClick.moreFileOnClick(position,fileItem);
                    }
                }
            });


            // The name is centred when no size text is shown, and back at the layout's default
            // gravity otherwise.
            LinearLayout.LayoutParams fileNameParams = (LinearLayout.LayoutParams)tvFileName.getLayoutParams();
            fileNameParams.gravity = TextUtils.isEmpty(tvFileSize.getText()) ? Gravity.CENTER : -1;
            tvFileName.setLayoutParams(fileNameParams);

            // Each listener receives the position from this bind, and a listener that is not set
            // is skipped.
            main.setOnClickListener(v -> {
                if(clickListener != null){
                    clickListener.onClick(position);
                }
            });
            // The long press is reported as handled only when a listener exists, so without one
            // the event continues to the normal long-click handling.
            main.setOnLongClickListener(v -> {
                if(longClickListener != null){
                    longClickListener.onClick(position);
                    return true;
                }
                return false;
            });
            delete.setOnClickListener(v -> {
                if(deleteClickListener != null){
                    deleteClickListener.onClick(position);
                }
            });

            // A row is tagged "open" only when swiping is allowed and the list is not in edit
            // mode; in every other case it is tagged "close".
            if(swipe && !isEdit){
                itemView.setTag("open");
            }else {
                itemView.setTag("close");
            }
        }
    }


}
