/*
 * Lists local videos in a two-column grid. From there the user can select videos to copy, move,
 * delete or open, back up all videos to a USB drive, or, when started with the isUpload extra, add
 * the selected videos to a USB target folder. Loading is started on AsyncTask's thread pool, and
 * its callback builds the adapter once and refreshes it after that. Selection is held twice and
 * kept in step by the click handlers and selectAll: the selected flag on each HSFileItem, which
 * the adapter draws, and selectedItems, which getFileList converts for SAFOpBoard. Operations are
 * staged on the shared SAFOpBoard singleton and run by TransDialogUtil, either right away or after
 * TransActivity returns a chosen path.
 */
package com.ixrevia.hibackup.localfile.localVideo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.activity.BaseActivity;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.backup.BackUpUtil;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.data.LocalFileItem;
import com.ixrevia.hibackup.localfile.LocalDataHelper;
import com.ixrevia.hibackup.localfile.TransActivity;
import com.ixrevia.hibackup.player.VideoPlayerActivity;
import com.ixrevia.hibackup.saf.From;
import com.ixrevia.hibackup.saf.Op;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.ixrevia.hibackup.saf.SAFOpBoard;
import com.ixrevia.hibackup.saf.To;
import com.ixrevia.hibackup.saf.TransDialogUtil;
import com.ixrevia.hibackup.saf.UsbFileFragment;
import com.ixrevia.hibackup.utils.DialogUtil;
import com.ixrevia.hibackup.utils.FileUtil;
import com.ixrevia.hibackup.utils.SharedPreferencesUtil;
import com.ixrevia.hibackup.utils.ToastUtil;
import com.ixrevia.hibackup.utils.ToolUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalVideoListActivity extends BaseActivity implements View.OnClickListener {

    /**
     * This is the request code for VideoPlayerActivity, and a RESULT_OK coming back under it
     * reloads the list.
     */
    public static final int VIDEO = 1;
    private RecyclerView recyclerView;
    private List<HSFileItem> videoList = new ArrayList<>();
    private LocalVideoListAdapter listAdapter;
    private LinearLayout llBackup;
    private TextView backupTime;
    private Button backup;
    private LinearLayout ll_no_data;
    private boolean isSelectAll;
    private boolean isEdit;
    /**
     * Kept in selection order, and cleared by selectAll, which also runs whenever edit mode ends.
     */
    private final List<HSFileItem> selectedItems = new ArrayList<>();
    private TextView tvCopy, tvMove, tvDel, tvMore, tv_choose_path, btn_upload;
    private LinearLayout ll_path, llOperate;
    private RelativeLayout rlUpload;
    private boolean isUpload;
    /**
     * Holds the adapter position of the last clicked or long-pressed item view.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_video_list);
        initBaseActivity();
        setLeftBtn(R.mipmap.white_back, 0);
        setRightBtn(0, R.string.local_select);
        setCenterTitle(R.string.local_video);
        initView();
        initData();
    }

    private void initView() {
        recyclerView = findViewById(R.id.rv_video_list);
        llOperate = findViewById(R.id.ll_operate);
        llBackup = findViewById(R.id.ll_bottom);
        ll_no_data = findViewById(R.id.ll_no_data);
        rlUpload = findViewById(R.id.rl_upload);
        backup = findViewById(R.id.btn_all_backup);
        backupTime = findViewById(R.id.tv_backup_time);
        backup.setText(getString(R.string.backup_all_video));
        backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops taps that come too quickly after the previous one, so a double tap cannot
                // start two backups.
                if (!ToolUtils.isFastDoubleClick()) {
                    // With no drive a toast is shown. Otherwise the backup starts on the first
                    // drive whose tree URI is already granted. If no drive is granted yet, access
                    // to the first drive is requested with code 888, and onActivityResult starts
                    // the backup once that access is granted.
                    if (SAFHelper.usbList.size() == 0) {
                        ToastUtil.showShortToast(R.string.insert_usb);
                        return;
                    } else {
                        for (int i = 0; i < SAFHelper.usbList.size(); i++) {
                            if (SAFHelper.usbList.get(i).rootUri != null) {
                                List<Constant.FileType> list = new ArrayList<>();
                                list.add(Constant.FileType.video);
                                BackUpUtil.startBackUp(LocalVideoListActivity.this, list);
                                return;
                            }
                        }
                    }
                    SAFHelper.requestPermission(LocalVideoListActivity.this, SAFHelper.usbList.get(0).name, SAFHelper.usbList.get(0).path, 888);
                }
            }
        });

        BackUpUtil.BackUpMsg backUpMsg = BackUpUtil.getLastBackUpTime(this, Constant.FileType.video);
        // A time above zero means a backup has been recorded, and only then is the line shown,
        // formatted to the minute.
        if (backUpMsg.lastBackUpTime > 0) {
            backupTime.setVisibility(View.VISIBLE);
            backupTime.setText(String.format(getString(R.string.last_backup_time), ToolUtils.formatTime(backUpMsg.lastBackUpTime, "yyyy-MM-dd HH:mm")));
        } else {
            backupTime.setVisibility(View.GONE);
        }

        // isUpload still holds its default false here, because the extras are read further down.
        // The upload bar is shown later by refreshUI once upload mode enters edit.
        rlUpload.setVisibility(isUpload ? View.VISIBLE : View.GONE);
        tvCopy = findViewById(R.id.tv_copy);
        tvMove = findViewById(R.id.tv_move);
        tvDel = findViewById(R.id.tv_del);
        tvMore = findViewById(R.id.tv_more);
        tv_choose_path = findViewById(R.id.tv_choose_path);
        ll_path = findViewById(R.id.ll_path);
        btn_upload = findViewById(R.id.btn_upload);


        ll_path.setOnClickListener(this);
        tvCopy.setOnClickListener(this);
        tvMove.setOnClickListener(this);
        tvDel.setOnClickListener(this);
        tvMore.setOnClickListener(this);
        btn_upload.setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isUpload = bundle.getBoolean("isUpload");
        }
        if (isUpload) {
            // When the target is a drive root (it has no parent) and exactly one drive is known,
            // the drive's display name is shown. In every other case the folder's own name is
            // shown.
            if (SAFOpBoard.INSTANCE.getUsbTargetPath() != null) {
                if (SAFOpBoard.INSTANCE.getUsbTargetPath().getParentFile() == null && SAFHelper.usbList.size() == 1) {
                    tv_choose_path.setText(SAFHelper.usbList.get(0).getDisPlayName());
                } else {
                    tv_choose_path.setText(SAFOpBoard.INSTANCE.getUsbTargetPath().getName());
                }
                // In upload mode the back arrow becomes a cancel label, and onTopBarClickLeft
                // finishes the activity.
                setLeftBtn(0, R.string.cancel);
            }
        }
    }

    private void initData() {
        LocalDataHelper instance = LocalDataHelper.getHelper();
        instance.init(this, LocalDataHelper.DataType.VIDEO);
        // Each load replaces videoList with the new list. An empty result hides the grid and the
        // backup bar and removes the right button, so selection cannot start. The backup bar
        // appears only when at least one USB drive is known.
        instance.setGetFileList(getFileList -> {
            videoList = getFileList;
            if (videoList.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                llBackup.setVisibility(View.GONE);
                ll_no_data.setVisibility(View.VISIBLE);
                setRightBtn(0, 0);
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                llBackup.setVisibility(SAFHelper.usbList.size() > 0 ? View.VISIBLE : View.GONE);
                ll_no_data.setVisibility(View.GONE);
                setRightBtn(0, R.string.local_select);
                // The adapter and its two-column layout are built only on the first non-empty
                // load, and later loads hand the new list to refresh.
                if (listAdapter == null) {
                    listAdapter = new LocalVideoListAdapter(this, getFileList);
                    GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(listAdapter);
                    listAdapter.setLongClickListener(longClickListener);
                    listAdapter.setClickListener(clickListener);
                } else {
                    listAdapter.refresh(videoList);
                }

                // Upload mode goes straight into edit after each load and keeps the backup bar
                // hidden.
                if (isUpload) {
                    setEdit(true);
                    llBackup.setVisibility(View.GONE);
                }
            }
        });
        // Every call registers a new callback and starts a fresh load, and initData is called
        // again after a delete, a move, or a RESULT_OK from the player.
        instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_path:
                // Opens the USB folder picker, and the chosen folder comes back under
                // UP_CHOOSE_PATH_CODE in onActivityResult.
                Intent intent = new Intent(this, TransActivity.class);
                intent.putExtra(Constant.TYPE, "upload_choose_path");
                intent.putExtra(Constant.HAVE, TransActivity.USB);
                startActivityForResult(intent, UsbFileFragment.UP_CHOOSE_PATH_CODE);
                break;
            case R.id.tv_copy:
                // The operation, its source and the converted selection are staged on SAFOpBoard
                // before the path picker opens. When the picker returns OK, onActivityResult runs
                // the staged task.
                SAFOpBoard.INSTANCE.setOp(Op.Copy);
                SAFOpBoard.INSTANCE.setFrom(From.Local);
                SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                Intent intentCopy = new Intent(this, TransActivity.class);
                intentCopy.putExtra(Constant.TYPE, "choose_path");
                startActivityForResult(intentCopy, UsbFileFragment.CHOOSE_PATH_CODE);
                break;
            case R.id.tv_move:
                SAFOpBoard.INSTANCE.setOp(Op.Move);
                SAFOpBoard.INSTANCE.setFrom(From.Local);
                SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                Intent intentMove = new Intent(this, TransActivity.class);
                intentMove.putExtra(Constant.TYPE, "choose_path");
                startActivityForResult(intentMove, UsbFileFragment.CHOOSE_PATH_CODE);
                break;
            case R.id.tv_del:
                // The delete is staged only after the user confirms. When the transfer dialog
                // closes, the screen leaves edit mode, reloads, and returns RESULT_OK so the
                // caller knows the files changed.
                DialogUtil.confirmMessage(this, 0, R.string.confirm_delete_select, (di, i) -> {
                    di.dismiss();
                    SAFOpBoard.INSTANCE.setOp(Op.Delete);
                    SAFOpBoard.INSTANCE.setFrom(From.Local);
                    SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());

                    TransDialogUtil.INSTANCE.easyDoTask(this);
                    TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                        setEdit(false);
                        initData();
                        setResult(RESULT_OK);
                        return null;
                    });

                });
                break;
            case R.id.tv_more:
                // This button is enabled only when exactly one item is selected (see
                // setOperateEnabled), so index 0 is that item.
                FileUtil.openFile(this, selectedItems.get(0).getFilePath(), true);
                break;
            case R.id.btn_upload:
                // Adds the selected local files to USB and runs at once. The activity closes when
                // the transfer dialog is dismissed.
                SAFOpBoard.INSTANCE.setOp(Op.Add);
                SAFOpBoard.INSTANCE.setFrom(From.Local);
                SAFOpBoard.INSTANCE.setTo(To.Usb);
                SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());

                TransDialogUtil.INSTANCE.easyDoTask(this);
                TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                    finish();
                    return null;
                });

                break;
            default:
                break;
        }
    }

    private List<LocalFileItem> getFileList() {
        // The order follows selectedItems, which is the order the user picked the items in.
        return SAFOpBoard.hSFileItemList2LocalFileItemList(selectedItems);
    }

    private void deleteFile() {
        for (HSFileItem item : selectedItems) {
            File file = new File(item.getFilePath());
            file.delete();
            FileUtil.updateGallery(file.getName());
            videoList.remove(item);
        }
        selectedItems.clear();
        setEdit(false);
        setResult(RESULT_OK);
    }

    private void setOperateEnabled() {
        // Outside upload mode, copy, move and delete need at least one selected item and the open
        // button needs exactly one. In upload mode only the upload button is managed.
        if (!isUpload) {
            if (selectedItems.size() > 0) {
                tvCopy.setEnabled(true);
                tvMove.setEnabled(true);
                tvDel.setEnabled(true);
            } else {
                tvCopy.setEnabled(false);
                tvMove.setEnabled(false);
                tvDel.setEnabled(false);
            }
            tvMore.setEnabled(selectedItems.size() == 1);
        } else {
            btn_upload.setEnabled(selectedItems.size() > 0);
        }

    }

    /**
     * Leaving edit mode clears every selection. listAdapter is null until a non-empty list has
     * loaded, and the catch keeps an earlier call from crashing before the mode is taken.
     */
    private void setEdit(boolean isEdit) {
        try {
            listAdapter.setEdit(isEdit);
            this.isEdit = isEdit;
            if (!isEdit) {
                isSelectAll = false;
                // Clears the flag on every video as well as the list, so no mark is left behind
                // when edit mode ends.
                selectAll(false);
            }
            refreshUI(isEdit, isSelectAll);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectAll(boolean isSelectAll) {
        // The list is cleared first so selecting all does not add duplicates. For example, with 2
        // of 5 already selected, the list ends with 5 entries, not 7.
        selectedItems.clear();
        if (isSelectAll) {
            for (HSFileItem item : videoList) {
                item.setSelected(true);
            }
            selectedItems.addAll(videoList);
        } else {
            for (HSFileItem item : videoList) {
                item.setSelected(false);
            }
        }
        setOperateEnabled();

    }

    /**
     * Sets the top bar and the bottom panels for the current mode. In normal edit mode the title
     * carries the count, so 3 selected shows the selected label followed by (3). In upload mode
     * the count goes on the add button instead.
     */
    private void refreshUI(boolean isEdit, boolean isSelectAll) {
        if (isEdit) {
            setLeftBtn(0, R.string.cancel);
            setRightBtn(0, isSelectAll ? R.string.clear_all : R.string.select_all);
            if (isUpload) {
                setCenterTitle(R.string.local_video);
                if (selectedItems.size() > 0) {
                    btn_upload.setEnabled(true);
                    btn_upload.setText(getString(R.string.add) + "(" + selectedItems.size() + ")");
                } else {
                    btn_upload.setEnabled(false);
                    btn_upload.setText(getString(R.string.add));
                }
            } else
                setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");
        } else {
            setLeftBtn(R.mipmap.white_back, 0);
            setCenterTitle(R.string.local_video);
            setRightBtn(0, R.string.local_select);
        }
        if (!isUpload) {
            llOperate.setVisibility(isEdit ? View.VISIBLE : View.GONE);
            // The backup bar shows only outside edit mode and only while at least one USB drive is
            // known.
            llBackup.setVisibility(isEdit || SAFHelper.usbList.size() <= 0 ? View.GONE : View.VISIBLE);
            rlUpload.setVisibility(View.GONE);
            setOperateEnabled();
        } else {
            rlUpload.setVisibility(View.VISIBLE);
            llBackup.setVisibility(View.GONE);
            llOperate.setVisibility(View.GONE);
        }
        // A full rebind makes every cell show or hide its selection mark for the new mode.
        if (listAdapter != null)
            listAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onTopBarClickLeft() {
        // Upload mode always runs in edit, so the left button closes the screen there instead of
        // leaving edit.
        if (isUpload) {
            finish();
            return;
        }
        if (isEdit) {
            setEdit(false);
        } else {
            finish();
        }
    }

    @Override
    public void onTopBarClickRight() {
        // In edit mode the right button toggles between selecting all and clearing all. Outside
        // edit mode it starts edit with nothing selected.
        if (isEdit) {
            isSelectAll = !isSelectAll;
            selectAll(isSelectAll);
            refreshUI(isEdit, isSelectAll);
        } else {
            setEdit(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UsbFileFragment.CHOOSE_PATH_CODE) {
            if (resultCode == RESULT_OK) {
                // Leaving edit clears selectedItems, but the files were already staged on
                // SAFOpBoard when copy or move was tapped, so the task still has them. Only a move
                // reloads the list afterwards, because a copy leaves the local files in place.
                setEdit(false);
                TransDialogUtil.INSTANCE.easyDoTask(this);
                if (SAFOpBoard.INSTANCE.getOp() == Op.Move) {
                    TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                        setEdit(false);
                        initData();
                        setResult(RESULT_OK);
                        return null;
                    });
                }
            }
        } else if (requestCode == UsbFileFragment.UP_CHOOSE_PATH_CODE) {
            if (resultCode == RESULT_OK) {
                // Uses the same naming rule as initView, since the target folder may have just
                // changed.
                if (SAFOpBoard.INSTANCE.getUsbTargetPath().getParentFile() == null && SAFHelper.usbList.size() == 1) {
                    tv_choose_path.setText(SAFHelper.usbList.get(0).getDisPlayName());
                } else {
                    tv_choose_path.setText(SAFOpBoard.INSTANCE.getUsbTargetPath().getName());
                }
            }
        } else if (requestCode == VIDEO && resultCode == RESULT_OK) {
            initData();
        } else if (requestCode == 888) {
            if (resultCode == RESULT_OK) {
                /**
                 * 持久化存储USB存储(授权过的)
                 */
                SAFHelper.savePermission(this, data);
                // The granted URI is matched to a drive by checking whether the URI string
                // contains that drive's name. Each matching drive gets its root DocumentFile, its
                // size info and its saved URI, and then the video backup requested from the backup
                // button starts.
                for (int i = 0; i < SAFHelper.usbList.size(); i++) {
                    if (data.getDataString().contains(SAFHelper.usbList.get(i).name)) {
                        SAFHelper.usbList.get(i).rootUri = DocumentFile.fromTreeUri(this, data.getData());
                        // 获取存储信息
                        SAFHelper.initUsedSize(SAFHelper.usbList.get(i));
                        // 保存U盘路径
                        SharedPreferencesUtil.setParam(this, SAFHelper.usbList.get(i).name, data.getData().toString());
                    }
                }
                List<Constant.FileType> list = new ArrayList<>();
                list.add(Constant.FileType.video);
                BackUpUtil.startBackUp(this, list);

            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back press takes the same path as the top-left button, so in normal mode it leaves edit
        // before it closes the screen.
        onTopBarClickLeft();
    }

    /**
     * Outside edit mode, a long press selects the pressed item and enters edit with that one item.
     * In edit mode it is consumed without change. Returning true keeps the click handler from also
     * firing.
     */
    private final View.OnLongClickListener longClickListener = v -> {
        if (!isEdit) {
            position = recyclerView.getChildAdapterPosition(v);
            HSFileItem item = videoList.get(position);
            item.setSelected(true);
            selectedItems.add(item);
            setEdit(true);
        }
        return true;
    };
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            position = recyclerView.getChildAdapterPosition(v);
            // In edit mode a tap toggles the item's flag and its list entry together. Then it
            // updates the title or the add button, rebinds only that cell, and switches the right
            // button to clear-all when every item is selected, for example 4 of 4.
            if (isEdit) {
                HSFileItem item = videoList.get(position);
                if (item.isSelected()) {
                    item.setSelected(false);
                    selectedItems.remove(item);
                } else {
                    item.setSelected(true);
                    selectedItems.add(item);
                }
                if (!isUpload)
                    setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");
                else {
                    if (selectedItems.size() > 0) {
                        btn_upload.setEnabled(true);
                        btn_upload.setText(getString(R.string.add) + "(" + selectedItems.size() + ")");
                    } else {
                        btn_upload.setEnabled(false);
                        btn_upload.setText(getString(R.string.add));
                    }
                }
                listAdapter.notifyItemChanged(position);
                if (selectedItems.size() == videoList.size()) {
                    isSelectAll = true;
                    setRightBtn(0, R.string.clear_all);
                } else {
                    isSelectAll = false;
                    setRightBtn(0, R.string.select_all);
                }
                setOperateEnabled();
            } else {
                Intent intent = new Intent(LocalVideoListActivity.this, VideoPlayerActivity.class);
                // The player reads the whole list from the shared static fileItems, so it is
                // refilled from videoList each time, and the index picks the tapped video.
                HSApplication.fileItems.clear();
                HSApplication.fileItems.addAll(videoList);
                intent.putExtra("from", From.Local);
                intent.putExtra("index", position);
                startActivityForResult(intent, VIDEO);
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
