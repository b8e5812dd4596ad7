/*
 * Shows the images of the album chosen on the album screen in a four-column grid that has a browse
 * mode and an edit mode. In browse mode a tap passes the index and list to LocalImageManager and
 * opens LocalImageActivity with a shared-element transition. When the user comes back,
 * onActivityReenter stores the returned position in mReenterState, and the exit
 * SharedElementCallback uses it to map the matching thumbnail. Edit mode is entered by a long
 * press or the right top-bar button. Taps, select-all and drag ranges then keep each item's
 * selected flag in step with selectedItems, which enables the copy, move, delete and open buttons.
 * Those actions put the selection on the SAFOpBoard singleton and run it through TransActivity or
 * TransDialogUtil, reloading the album afterwards where files may have gone.
 */
package com.ixrevia.hibackup.localfile.localImage;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.app.SharedElementCallback;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.activity.BaseActivity;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.data.LocalFileItem;
import com.ixrevia.hibackup.data.PhotoUpImageBucket;
import com.ixrevia.hibackup.image.LocalImageActivity;
import com.ixrevia.hibackup.image.LocalImageManager;
import com.ixrevia.hibackup.localfile.LocalDataHelper;
import com.ixrevia.hibackup.localfile.TransActivity;
import com.ixrevia.hibackup.saf.From;
import com.ixrevia.hibackup.saf.Op;
import com.ixrevia.hibackup.saf.SAFOpBoard;
import com.ixrevia.hibackup.saf.TransDialogUtil;
import com.ixrevia.hibackup.saf.UsbFileFragment;
import com.ixrevia.hibackup.utils.DialogUtil;
import com.ixrevia.hibackup.utils.FileUtil;
import com.ixrevia.hibackup.utils.SSIVUtil;
import com.ixrevia.hibackup.view.DragSelectTouchListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 本地图片相册内的图片列表
 */
public class LocalImageListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Copied from the static field in LocalImageAlbumActivity. It can be null, and then the title
     * is blank. refreshUI reads its name when edit mode ends.
     */
    private PhotoUpImageBucket albumBucket;

    private RecyclerView recyclerView;
    private LocalImageListAdapter imageListAdapter;

    private LinearLayout ll_no_data;

    private LinearLayout ll_operate;
    private TextView tvCopy;
    private TextView tvMove;
    private TextView tvDel;
    private TextView tvMore;

    /**
     * Replaced as a whole by each load callback. Adapter positions index directly into it.
     */
    private List<HSFileItem> imageList = new ArrayList<>();
    private boolean isEdit;
    private boolean isSelectAll;
    /**
     * Kept in step with each item's selected flag. Its size drives the title count and which
     * operation buttons are enabled.
     */
    private final List<HSFileItem> selectedItems = new ArrayList<>();
    private int position;
    /**
     * Coordinates of the ACTION_DOWN in the current gesture, which the touch listener compares
     * against to tell a vertical scroll from a sideways drag.
     */
    private float downX = 0;
    private float downY = 0;
    private boolean bScroll = true;
    private boolean hasToast = false;
    private DragSelectTouchListener dragListener;

    SharedElementCallback sharedElementCallback = new SharedElementCallback() {
        @Override
        public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
            // Acts only after onActivityReenter has stored the viewer's result. Otherwise the
            // default mapping is left untouched.
            if (mReenterState != null) {
                int position = mReenterState.getInt("position", 0);
                boolean isAnim = mReenterState.getBoolean("is_anim", true);
                // Drops the default mapping, so nothing animates unless the thumbnail at the
                // returned position is currently laid out, the transition is wanted, and the
                // thumbnail has a drawable.
                sharedElements.clear();
                if (recyclerView != null) {
                    RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        ImageView imageView = holder.itemView.findViewById(R.id.iv_image);
                        if (isAnim && imageView != null && imageView.getDrawable() != null) {
                            sharedElements.put(LocalImageActivity.SHARED_IMAGE, imageView);
                            // Records the thumbnail's drawable and view sizes in SSIVUtil along
                            // with the mapping.
                            SSIVUtil.valid = true;
                            SSIVUtil.drawableHeight = imageView.getDrawable().getIntrinsicHeight();
                            SSIVUtil.drawableWidth = imageView.getDrawable().getIntrinsicWidth();
                            SSIVUtil.viewHeight = imageView.getHeight();
                            SSIVUtil.viewWidth = imageView.getWidth();
                        }
                    }
                    // Cleared once it has been used, so that later exits, such as opening the
                    // viewer again, go back to the default mapping.
                    mReenterState = null;
                }
            }
        }
    };

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // In edit mode a tap toggles the item and recomputes the select-all state. For
            // example, with 10 images and 9 selected, tapping the last one makes the counts equal
            // at 10, so isSelectAll becomes true and the right button shows clear_all.
            position = recyclerView.getChildAdapterPosition(view);
            if (isEdit) {
                HSFileItem item = imageList.get(position);
                if (item.isSelected()) {
                    item.setSelected(false);
                    selectedItems.remove(item);
                } else {
                    item.setSelected(true);
                    selectedItems.add(item);
                }
                setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");
                imageListAdapter.notifyItemChanged(position);
                if (selectedItems.size() == imageList.size()) {
                    isSelectAll = true;
                    setRightBtn(0, R.string.clear_all);
                } else {
                    isSelectAll = false;
                    setRightBtn(0, R.string.select_all);
                }
                setOperateEnabled();
            } else {
                // The viewer reads the index and the whole list from the LocalImageManager
                // singleton, so both must be set before it starts. Its RESULT_OK under IMG_DETAIL
                // triggers a reload.
                LocalImageManager.INSTANCE.setIndex(position);
                LocalImageManager.INSTANCE.setSource(imageList);
                Intent intent = new Intent(LocalImageListActivity.this, LocalImageActivity.class);
                ImageView imageView = view.findViewById(R.id.iv_image);
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(LocalImageListActivity.this, imageView, LocalImageActivity.SHARED_IMAGE);
                ActivityCompat.startActivityForResult(LocalImageListActivity.this, intent, LocalImageActivity.IMG_DETAIL, options.toBundle());
            }
        }
    };

    /**
     * Enters edit mode with the pressed item already selected. setEdit(true) keeps that selection,
     * because only leaving edit mode clears it. Returning true consumes the press, so no click
     * follows.
     */
    private final View.OnLongClickListener longClickListener = view -> {
        if (!isEdit) {
            position = recyclerView.getChildAdapterPosition(view);
            HSFileItem item = imageList.get(position);
            item.setSelected(true);
            selectedItems.add(item);
            setEdit(true);
        }
        return true;
    };

    /**
     * Attached to every grid item. It returns false so that clicks, long presses and the
     * RecyclerView still receive the events. Its only effect is to prime the drag-select start
     * position.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int index = 0;
            int action = MotionEventCompat.getActionMasked(event);
            int position = recyclerView.getChildAdapterPosition(v);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    bScroll = true;
                    hasToast = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float moveX = Math.abs(event.getX() - downX);
                    float moveY = Math.abs(event.getY() - downY);
                    float lateralMovement = event.getX() - downX;
                    // index becomes 1 when the finger has moved to the right of where it went
                    // down.
                    index = lateralMovement > 0 ? 1 : 0;
                    if (moveY != 0 || moveX != 0) {
                        // 非纵向滚动时，从滑动方向的相邻位置开始拖动多选
                        bScroll = moveY >= 0.5 && moveX <= 10;
                        if (!bScroll) {
                            dragListener.setStartSelectPosition(index != 0 ? position - 1 : position + 1);
                        }
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Set in onActivityReenter and cleared by sharedElementCallback after one mapping.
     */
    private Bundle mReenterState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_image_list);
        initBaseActivity();
        setRightBtn(0, R.string.local_select);
        initView();
        // initView has to run first because the load callback and refreshUI use the views it looks
        // up.
        initData();
    }

    private void initView() {
        recyclerView = findViewById(R.id.rv_imge_list);
        ll_operate = findViewById(R.id.ll_operate);
        ll_no_data = findViewById(R.id.ll_no_data);
        tvCopy = findViewById(R.id.tv_copy);
        tvMove = findViewById(R.id.tv_move);
        tvDel = findViewById(R.id.tv_delete);
        tvMore = findViewById(R.id.tv_more);
        tvCopy.setOnClickListener(this);
        tvMove.setOnClickListener(this);
        tvDel.setOnClickListener(this);
        tvMore.setOnClickListener(this);
    }

    private void initData() {
        albumBucket = LocalImageAlbumActivity.albumBucket;
        if (albumBucket == null) {
            setCenterTitle("");
        } else {
            setCenterTitle(albumBucket.getBucketName());
        }
        getAlbumData();
        // Registers the callback that decides which thumbnail receives the image when returning
        // from the viewer.
        ActivityCompat.setExitSharedElementCallback(this, sharedElementCallback);
    }

    /**
     * Wraps the single bucket in a list and re-initialises the shared helper singleton in IMAGE
     * mode. It is called again after a delete, a move or a viewer result. An empty result hides
     * the grid and clears the right button, and skips initAdapter.
     */
    private void getAlbumData() {
        ArrayList<PhotoUpImageBucket> picList = new ArrayList<>();
        picList.add(albumBucket);
        LocalDataHelper dataHelper = LocalDataHelper.getHelper();
        dataHelper.init(this, picList, LocalDataHelper.DataType.IMAGE);
        dataHelper.setGetFileList(list -> {
            imageList = list;
            if (imageList.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                ll_no_data.setVisibility(View.VISIBLE);
                setRightBtn(0, 0);
                return;
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                ll_no_data.setVisibility(View.GONE);
                setRightBtn(0, R.string.local_select);
            }

            initAdapter();
        });
        dataHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    /**
     * The first call creates the adapter and wires all item listeners and drag selection. Later
     * calls only hand the new list to refresh.
     */
    private void initAdapter() {
        if (imageListAdapter == null) {
            imageListAdapter = new LocalImageListAdapter(this, imageList);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(imageListAdapter);
            imageListAdapter.setLongClickListener(longClickListener);
            imageListAdapter.setClickListener(clickListener);
            imageListAdapter.setOnTouchListener(touchListener);
            imageListAdapter.setItemEnable(true);
            imageListAdapter.setChooseDataListener(new LocalImageListAdapter.ChooseDataChange() {
                @Override
                public void chooseDataRemove(HSFileItem data) {
                    if (!isEdit) {
                        return;
                    }
                    if (selectedItems.contains(data)) {
                        selectedItems.remove(data);
                        setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");

                        setOperateEnabled();
                    }
                }

                @Override
                public void chooseDataAdd(HSFileItem data) {
                    if (!isEdit) {
                        return;
                    }
                    if (!selectedItems.contains(data)) {
                        selectedItems.add(data);
                        setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");

                        setOperateEnabled();
                    }
                }
            });

            // Added once with the adapter. Its start position comes from touchListener, and range
            // changes are passed to the adapter only while editing.
            dragListener = new DragSelectTouchListener();
            recyclerView.addOnItemTouchListener(dragListener);
            dragListener.setSelectListener((start, end, isSelected) -> {
                if (!isEdit) {
                    return;
                }
                imageListAdapter.selectRangeChange(start, end, isSelected);
            });
        } else {
            imageListAdapter.refresh(imageList);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_copy: {
                // Copy and move only fill SAFOpBoard and open the path picker. The operation
                // itself runs in onActivityResult once CHOOSE_PATH_CODE returns RESULT_OK.
                SAFOpBoard.INSTANCE.setOp(Op.Copy);
                SAFOpBoard.INSTANCE.setFrom(From.Local);
                SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                Intent intent = new Intent(this, TransActivity.class);
                intent.putExtra(Constant.TYPE, "choose_path");
                startActivityForResult(intent, UsbFileFragment.CHOOSE_PATH_CODE);
                break;
            }
            case R.id.tv_delete: {
                // Runs the delete only after confirmation. When the transfer dialog closes, edit
                // mode ends, the album reloads, and RESULT_OK tells the opener that files changed.
                DialogUtil.confirmMessage(this, 0, R.string.confirm_delete_select, (dialog, which) -> {
                    dialog.dismiss();
                    SAFOpBoard.INSTANCE.setOp(Op.Delete);
                    SAFOpBoard.INSTANCE.setFrom(From.Local);
                    SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                    TransDialogUtil.INSTANCE.easyDoTask(this);
                    TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                        setEdit(false);
                        getAlbumData();
                        setResult(RESULT_OK);
                        return null;
                    });
                });
                break;
            }
            case R.id.tv_more: {
                // Enabled only when exactly one item is selected, so index 0 is that item.
                FileUtil.openFile(this, selectedItems.get(0).getFilePath(), true);
                break;
            }
            case R.id.tv_move: {
                SAFOpBoard.INSTANCE.setOp(Op.Move);
                SAFOpBoard.INSTANCE.setFrom(From.Local);
                SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                Intent intent = new Intent(this, TransActivity.class);
                intent.putExtra(Constant.TYPE, "choose_path");
                startActivityForResult(intent, UsbFileFragment.CHOOSE_PATH_CODE);
                break;
            }
        }
    }

    /**
     * Converts the current selection into the LocalFileItem form that SAFOpBoard takes.
     */
    private List<LocalFileItem> getFileList() {
        return SAFOpBoard.hSFileItemList2LocalFileItemList(selectedItems);
    }

    /**
     * Leaving edit mode resets isSelectAll and deselects everything; entering keeps any existing
     * selection. An exception here is printed and not rethrown, and isEdit has already been
     * assigned by then.
     */
    private void setEdit(boolean b) {
        try {
            isEdit = b;
            imageListAdapter.setEdit(b);
            if (!b) {
                isSelectAll = false;
                selectAll(false);
            }
            refreshUI(b, isSelectAll);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the list first, then either marks and adds every image or unmarks every one, so the
     * flags and the list end up matching.
     */
    private void selectAll(boolean selected) {
        selectedItems.clear();
        if (selected) {
            for (HSFileItem item : imageList) {
                item.setSelected(true);
            }
            selectedItems.addAll(imageList);
        } else {
            for (HSFileItem item : imageList) {
                item.setSelected(false);
            }
        }
        setOperateEnabled();
    }

    private void setOperateEnabled() {
        if (selectedItems.size() > 0) {
            tvCopy.setEnabled(true);
            tvMove.setEnabled(true);
            tvDel.setEnabled(true);
        } else {
            tvCopy.setEnabled(false);
            tvMove.setEnabled(false);
            tvDel.setEnabled(false);
        }
        // Copy, move and delete need at least one selected item, but open needs exactly one.
        tvMore.setEnabled(selectedItems.size() == 1);
    }

    /**
     * In edit mode it shows cancel, the select-all toggle and the count. Otherwise it restores the
     * back icon, the album name and the select button. notifyDataSetChanged redraws the selection
     * marks.
     */
    private void refreshUI(boolean edit, boolean isSelectAll) {
        if (edit) {
            setLeftBtn(0, R.string.cancel);
            setRightBtn(0, isSelectAll ? R.string.clear_all : R.string.select_all);
            setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");
        } else {
            setLeftBtn(R.mipmap.white_back, 0);
            setCenterTitle(albumBucket.getBucketName());
            setRightBtn(0, R.string.local_select);
        }
        ll_operate.setVisibility(edit ? View.VISIBLE : View.GONE);
        setOperateEnabled();
        if (imageList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            ll_no_data.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            ll_no_data.setVisibility(View.GONE);

            imageListAdapter.notifyDataSetChanged();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onTopBarClickLeft() {
        if (isEdit) {
            setEdit(false);
        } else {
            finish();
        }
    }

    @Override
    public void onTopBarClickRight() {
        // While editing, this toggles between selecting all and clearing all. Otherwise it enters
        // edit mode with nothing selected.
        if (isEdit) {
            isSelectAll = !isSelectAll;
            selectAll(isSelectAll);
            refreshUI(isEdit, isSelectAll);
        } else {
            setEdit(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == UsbFileFragment.CHOOSE_PATH_CODE) {
            if (resultCode == RESULT_OK) {
                // Leaves edit mode and then runs the chosen operation. Only a move registers a
                // reload on dismissal; a copy leaves the grid as it is.
                setEdit(false);
                TransDialogUtil.INSTANCE.easyDoTask(this);
                if (SAFOpBoard.INSTANCE.getOp() == Op.Move) {
                    TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                        setEdit(false);
                        getAlbumData();
                        return null;
                    });
                }
            }
        } else if (requestCode == LocalImageActivity.IMG_DETAIL) {
            if (resultCode == RESULT_OK) {
                getAlbumData();
            }
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        // The viewer's extras carry the position it ended on, which the exit callback maps on the
        // next pass.
        mReenterState = new Bundle(data.getExtras());
        int startingPosition = mReenterState.getInt("position", 0);
        recyclerView.scrollToPosition(startingPosition + 1);
        // Holds the return transition until the next pre-draw, so the holder for that position
        // exists when sharedElementCallback looks it up. The listener removes itself, so it fires
        // only once.
        ActivityCompat.postponeEnterTransition(this);
        recyclerView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                        recyclerView.requestLayout();
                        ActivityCompat.startPostponedEnterTransition(LocalImageListActivity.this);
                        return true;
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path as the top-left button, so it leaves edit mode before it
        // closes the screen.
        onTopBarClickLeft();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sharedElementCallback = null;
        // Clears the handoff field, so a later launch without a new album tap gets a null bucket
        // and a blank title.
        LocalImageAlbumActivity.albumBucket = null;
    }
}
