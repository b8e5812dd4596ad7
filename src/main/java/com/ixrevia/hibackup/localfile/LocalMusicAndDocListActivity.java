/*
 * Lists the device's local audio or document files and lets the user open them, select them, copy,
 * move or delete them, or back them all up; in upload mode it adds the picked files to a USB
 * folder instead. initData reads the intent extras, arranges the panels for the mode, and starts
 * LocalDataHelper with a callback that builds FileListAdapter and, for documents, a row of type
 * tabs backed by LocalDocAndMusicVM. The picks live in selectedItems, and for documents also in
 * per-tab counters in the VM; onItemClick, selectAll and setEdit keep the two in step, and
 * refreshUI redraws the title, buttons and panels from isEdit, isSelectAll and fileList. File
 * operations are written to the shared SAFOpBoard and run through TransDialogUtil, whose dismiss
 * callback usually reloads the list through refreshData.
 */
package com.ixrevia.hibackup.localfile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.activity.BaseActivity;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.backup.BackUpUtil;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.data.LocalFileItem;
import com.ixrevia.hibackup.localfile.adapter.TypeAdapter;
import com.ixrevia.hibackup.localfile.bean.DocType;
import com.ixrevia.hibackup.localfile.vm.LocalDocAndMusicVM;
import com.ixrevia.hibackup.player.AudioPlayerActivity;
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
import com.ixrevia.hibackup.view.IFileMoreOnClick;
import com.ixrevia.hibackup.view.SuperSwipeRefreshLayout;
import com.ixrevia.hibackup.view.SwipeItemLayout;
import com.socks.library.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Row more buttons arrive through IFileMoreOnClick, and the bottom bar and path row clicks through
 * View.OnClickListener; top bar clicks come in through the BaseActivity overrides further down.
 */
public class LocalMusicAndDocListActivity extends BaseActivity implements IFileMoreOnClick, View.OnClickListener {
    /**
     * Created only inside the first load callback in initData, so setEdit, refreshUI and
     * onItemClick all rely on that load having finished before they run.
     */
    private FileListAdapter listAdapter;
    private RecyclerView recyclerView;
    /**
     * The rows now shown. The field is replaced by a new list on each load and on each document
     * tab change, so it holds the current tab's files rather than every file found.
     */
    private List<HSFileItem> fileList = new ArrayList<>();
    /**
     * True while rows show selection state. Upload mode starts in it; normal mode enters it by
     * long press, the more button or the right top bar button.
     */
    private boolean isEdit;
    /**
     * Whether the current tab counts as fully picked. It decides whether the right top bar button
     * reads select all or clear all, and onTopBarClickRight flips it.
     */
    private boolean isSelectAll;
    /**
     * Every picked item across all tabs. It is final and only changed in place, so picks made on
     * one document tab stay listed after switching tabs, and its size drives the title count and
     * the action buttons.
     */
    private final List<HSFileItem> selectedItems = new ArrayList<>();
    /**
     * Read from the Constant.FROM extra and compared with Constant.music and Constant.doc; it
     * stays 0 when the intent has no extras.
     */
    private int fileType;
    /**
     * Row index of the last tap, long press or more button. onItemClick redraws only this row, so
     * callers set it before calling.
     */
    private int position;
    private RelativeLayout rlBottom, rlUpload;
    private LinearLayout llBackup, llOperate;
    private RelativeLayout loadLayout;
    private LottieAnimationView loadImg;
    private SuperSwipeRefreshLayout swipeRefreshLayout;
    private TextView textView, tvCopy, tvMove, tvDel, tvMore, btn_upload;
    private ImageView imageView;
    /**
     * Set when a pull refresh starts and cleared at the end of the refreshData callback. While
     * set, another pull only hides the spinner, and long press and the more button do nothing.
     */
    private boolean isRefreshing = false;
    private AnimationDrawable animation;
    private RecyclerView typeRecycle;
    private LinearLayout ll_path, llNoData;
    private TypeAdapter typeAdapter;
    private ArrayList<DocType> typeList = new ArrayList<>();
    protected String currentType = ""; // 当前分类名称
    /**
     * Type of the focused document tab. It picks which VM counter onItemClick and selectAll change
     * and which list refreshData restores after a reload.
     */
    private int currentDocType = LocalDocAndMusicVM.ALL;
    private TextView tv_choose_path, tv_backup_time;
    /**
     * Built only when the screen shows documents; each use below sits behind a fileType ==
     * Constant.doc check or inside the document tab listener.
     */
    private LocalDocAndMusicVM localDocAndMusicVM;
    private Button btn_all_backup;

    /**
     * Read from the isUpload extra. It picks upload mode: upload bar shown, backup and operate
     * bars hidden, and the screen starts in edit mode.
     */
    private boolean isUpload;

    private Constant.FileType fileTypeFilter;

    /**
     * initView must run before initData, because initData sets the visibility of the views
     * initView finds, and startLoading disables the swipe layout that initView sets up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_music_and_doc_list);
        initBaseActivity();
        initView();
        initData();
    }

    /**
     * Finds the views, sends copy, move, delete, more, path row and upload clicks to onClick, and
     * builds the pull refresh header.
     */
    @SuppressLint("SetTextI18n")
    private void initView() {
        recyclerView = findViewById(R.id.rv_file_list);
        llNoData = findViewById(R.id.ll_no_data);
        typeRecycle = findViewById(R.id.file_type);
        btn_all_backup = findViewById(R.id.btn_all_backup);
        tv_backup_time = findViewById(R.id.tv_backup_time);
        rlBottom = findViewById(R.id.rl_bottom);
        rlUpload = findViewById(R.id.rl_upload);
        llOperate = findViewById(R.id.ll_operate);
        llBackup = findViewById(R.id.ll_bottom);
        loadLayout = findViewById(R.id.load_layout);
        loadImg = findViewById(R.id.load_img);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        tvCopy = findViewById(R.id.tv_copy);
        tvMove = findViewById(R.id.tv_move);
        tvDel = findViewById(R.id.tv_del);
        tvMore = findViewById(R.id.tv_more);
        tv_choose_path = findViewById(R.id.tv_choose_path);
        ll_path = findViewById(R.id.ll_path);
        btn_upload = findViewById(R.id.btn_upload);
        tvCopy.setOnClickListener(this);
        tvMove.setOnClickListener(this);
        tvDel.setOnClickListener(this);
        tvMore.setOnClickListener(this);
        ll_path.setOnClickListener(this);
        btn_upload.setOnClickListener(this);
        // The header is built here so the textView and imageView fields exist before any pull
        // callback writes to them.
        initSwipeRefreshLayout();
    }

    /**
     * Sets up the screen for the mode and file kind, then starts the background load; the rest of
     * the list setup happens in the callback passed to setGetFileList.
     */
    private void initData() {
        // The same helper is configured with init and setGetFileList first and only then started
        // with executeOnExecutor at the end of this method.
        LocalDataHelper dataHelper = LocalDataHelper.getHelper();
        Bundle bundle = getIntent().getExtras();
        // With no extras, fileType stays 0 and isUpload false. The title branch below then matches
        // neither kind and init is not called, while the backup setup takes its document branch.
        if (bundle != null) {
            fileType = bundle.getInt(Constant.FROM);
            isUpload = bundle.getBoolean("isUpload");

        }
        // Upload mode shows the chosen USB target name under the upload bar when SAFOpBoard
        // already holds a target.
        if (isUpload) {
            llBackup.setVisibility(View.GONE);
            llOperate.setVisibility(View.GONE);
            rlUpload.setVisibility(View.VISIBLE);
            if (SAFOpBoard.INSTANCE.getUsbTargetPath() != null) {
                // A target with no parent is a drive root. When exactly one drive is known, the
                // drive's display name is shown instead of the root's name; in every other case
                // the folder name is shown. onActivityResult repeats this rule.
                if (SAFOpBoard.INSTANCE.getUsbTargetPath().getParentFile() == null && SAFHelper.usbList.size() == 1) {
                    tv_choose_path.setText(SAFHelper.usbList.get(0).getDisPlayName());
                } else {
                    tv_choose_path.setText(SAFOpBoard.INSTANCE.getUsbTargetPath().getName());

                }
            }
        } else {
            llBackup.setVisibility(View.VISIBLE);
            rlUpload.setVisibility(View.GONE);
            llOperate.setVisibility(View.GONE);
        }
        //传入一个list
        if (!isUpload) {
            List<Constant.FileType> fileTypes = new ArrayList<>();
            if (fileType == Constant.music) {
                //将List赋值为选择的类型,来备份对应的类型所有文件
                fileTypes.add(Constant.FileType.audio);
                btn_all_backup.setText(getString(R.string.backup_all_audio));
                BackUpUtil.BackUpMsg msg = BackUpUtil.getLastBackUpTime(this, Constant.FileType.audio);
                // The last backup time is shown only when it is above 0, formatted with the
                // pattern yyyy-MM-dd HH:mm into the last_backup_time string; otherwise the line is
                // hidden.
                if (msg.lastBackUpTime > 0) {
                    tv_backup_time.setVisibility(View.VISIBLE);
                    tv_backup_time.setText(String.format(getString(R.string.last_backup_time), ToolUtils.formatTime(msg.lastBackUpTime, "yyyy-MM-dd HH:mm")));
                } else {
                    tv_backup_time.setVisibility(View.GONE);
                }
            } else {
                fileTypes.add(Constant.FileType.doc);
                btn_all_backup.setText(getString(R.string.backup_all_doc));
                BackUpUtil.BackUpMsg msg = BackUpUtil.getLastBackUpTime(this, Constant.FileType.doc);
                if (msg.lastBackUpTime > 0) {
                    tv_backup_time.setVisibility(View.VISIBLE);
                    tv_backup_time.setText(String.format(getString(R.string.last_backup_time), ToolUtils.formatTime(msg.lastBackUpTime, "yyyy-MM-dd HH:mm")));
                } else {
                    tv_backup_time.setVisibility(View.GONE);
                }
            }
            // Backup all: a fast double click is dropped, and with no drive a toast asks for one.
            // Otherwise the first drive that has a granted rootUri starts the backup. When no
            // drive has one, access to the first drive is requested with request code 888, and
            // onActivityResult saves the grant and then starts the same backup.
            btn_all_backup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ToolUtils.isFastDoubleClick()) {
                        return;
                    }
                    if (SAFHelper.usbList.size() == 0) {
                        ToastUtil.showShortToast(R.string.insert_usb);
                        return;
                    }
                    // Any drive with a rootUri is enough. The loop returns right after starting,
                    // so one click starts at most one backup.
                    for (int i = 0; i < SAFHelper.usbList.size(); i++) {
                        if (SAFHelper.usbList.get(i).rootUri != null) {
                            BackUpUtil.startBackUp(LocalMusicAndDocListActivity.this, fileTypes);
                            return;
                        }
                    }
                    //已插入，但是未添加授权,添加授权
                    SAFHelper.requestPermission(LocalMusicAndDocListActivity.this, SAFHelper.usbList.get(0).name, SAFHelper.usbList.get(0).path, 888);
                }
            });
        }
        // Shows the loading animation and disables pull refresh and the right button until
        // stopLoading runs in the callback.
        startLoading();
        // The title depends on the mode. init tells the helper whether to collect audio or
        // documents.
        if (fileType == Constant.music) {
            if (isUpload) {
                setCenterTitle(R.string.music);
            } else {
                setCenterTitle(R.string.local_music);
            }
            fileTypeFilter = Constant.FileType.audio;
            dataHelper.init(this, LocalDataHelper.DataType.AUDIO);
        } else if (fileType == Constant.doc) {
            if (isUpload) {
                setCenterTitle(R.string.doc);
            } else {
                setCenterTitle(R.string.local_doc);
            }
            fileTypeFilter = Constant.FileType.doc;
            dataHelper.init(this, LocalDataHelper.DataType.DOCUMNET);

        }

        // Runs when the helper hands back its list. It sets the top bar for the mode, builds the
        // list adapter and its three listeners, builds the document tabs, and then shows either
        // the list or the empty view.
        dataHelper.setGetFileList(fileList -> {
            stopLoading();
            // Upload mode starts in edit mode with cancel and select all. Normal mode starts in
            // browse mode with the back icon and the select button.
            if (isUpload) {
                isEdit = true;
                setLeftBtn(0, R.string.cancel);
                setRightBtn(0, R.string.select_all);
            } else {
                isEdit = false;
                setLeftBtn(R.mipmap.white_back, 0);
                setRightBtn(0, R.string.local_select);
            }

            // The field is set before the adapter is built. The row listeners read the field
            // rather than this parameter, so after a tab switch they index the tab's list.
            LocalMusicAndDocListActivity.this.fileList = fileList;
            // A grid with one column, so rows are laid out as a plain list.
            GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addOnItemTouchListener(new SwipeItemLayout.OnSwipeItemTouchListener(this));
            if (fileType == Constant.music) {
                listAdapter = new FileListAdapter(this, LocalMusicAndDocListActivity.this.fileList, isEdit, true);

            } else {
                listAdapter = new FileListAdapter(this, LocalMusicAndDocListActivity.this.fileList, isEdit);
            }
            recyclerView.setAdapter(listAdapter);
            // In edit mode a tap toggles that row's pick. Otherwise music opens the player on the
            // tapped track and documents open through FileUtil.openFile; any exception while
            // opening is logged and shown as a toast.
            listAdapter.setClickListener(new SwipeItemLayout.OnClickListener() {
                @Override
                public void onClick(int position) {
                    LocalMusicAndDocListActivity.this.position = position;
                    if (isEdit) {
                        HSFileItem item = LocalMusicAndDocListActivity.this.fileList.get(LocalMusicAndDocListActivity.this.position);
                        onItemClick(item);
                    } else {
                        try {
                            if (fileType == Constant.music) {
                                //直接打开音频文件
                                Intent intent = new Intent(LocalMusicAndDocListActivity.this, AudioPlayerActivity.class);
                                // The shared list is cleared and then filled from this screen's
                                // list, so the index passed to the player points at the tapped
                                // track in the same order.
                                HSApplication.fileItems.clear();
                                HSApplication.fileItems.addAll(LocalMusicAndDocListActivity.this.fileList);
                                intent.putExtra("index", LocalMusicAndDocListActivity.this.position);
                                intent.putExtra("from", From.Local);
                                startActivity(intent);
                            } else if (fileType == Constant.doc) {
                                FileUtil.openFile(LocalMusicAndDocListActivity.this, LocalMusicAndDocListActivity.this.fileList.get(LocalMusicAndDocListActivity.this.position).getFilePath(), true);
                            }
                        } catch (Exception e) {
                            KLog.e("文件打开失败", e.toString());
                            ToastUtil.showShortToast(R.string.no_app_to_open_file);
                        }
                    }
                }
            });
            // Ignored while a refresh runs. Otherwise it enters edit mode and picks the pressed
            // row, the same steps moreFileOnClick takes.
            listAdapter.setLongClickListener(new SwipeItemLayout.OnLongClickListener() {
                @Override
                public void onClick(int position) {
                    if (isRefreshing) {
                        return;
                    }
                    LocalMusicAndDocListActivity.this.position = position;
                    setEdit(true);
                    HSFileItem item = LocalMusicAndDocListActivity.this.fileList.get(LocalMusicAndDocListActivity.this.position);
                    onItemClick(item);


                }
            });
            // Swipe delete asks for confirmation, deletes the file on disk, and removes the row
            // only when File.delete returned true. setEdit(false) then rebinds the adapter to
            // fileList and clears the picks on it.
            listAdapter.setDeleteClickListener(new SwipeItemLayout.OnClickListener() {
                @Override
                public void onClick(int position) {
                    DialogUtil.confirmMessage(LocalMusicAndDocListActivity.this, 0, R.string.confirm_delete_select, (dialogInterface, i) -> {
                        if (new File(LocalMusicAndDocListActivity.this.fileList.get(position).getFilePath()).delete()) {
                            LocalMusicAndDocListActivity.this.fileList.remove(LocalMusicAndDocListActivity.this.fileList.get(position));
                        }
                        dialogInterface.dismiss();
                        setEdit(false);
                    });
                }
            });

            // Document tabs are shown only when files were found. The VM splits the list into
            // per-type lists and builds the tab array that TypeAdapter shows.
            if (fileType == Constant.doc) {
                //显示文档的列表分类
                if (fileList.size() != 0) {
                    typeRecycle.setVisibility(View.VISIBLE);
                } else {
                    typeRecycle.setVisibility(View.GONE);
                }
                LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
                typeRecycle.setLayoutManager(manager);
                localDocAndMusicVM = new LocalDocAndMusicVM();
                // Must run before getTypeArray and before any getXxxItems or counter call, because
                // those read the lists and counters it fills.
                localDocAndMusicVM.getDocTypeAndData(fileList);
                typeAdapter = new TypeAdapter(localDocAndMusicVM.getTypeArray());
                // Tab click: moves the focus, records currentType ("" for the all tab) and
                // currentDocType, swaps fileList for that tab's list, recomputes isSelectAll from
                // the tab's counter, and redraws through setEdit.
                typeAdapter.setOnItemClickListener(new OnItemClickListener() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        if (!(adapter instanceof TypeAdapter)) {
                            return;
                        }
                        TypeAdapter typeAdapter = (TypeAdapter) adapter;
                        int oldPosition = typeAdapter.getCurFocus();
                        // Tapping the focused tab does nothing, so the list is not swapped or
                        // redrawn.
                        if (oldPosition == position) {
                            return;
                        }

                        typeAdapter.setCurFocus(position);
                        try {
                            // The old tab is redrawn to drop its highlight, and the tapped view is
                            // marked selected directly.
                            adapter.notifyItemChanged(oldPosition);
                            view.setSelected(true);
                            if (adapter.getItem(position) != null) {
                                if (((DocType) (adapter.getItem(position))).getType() == LocalDocAndMusicVM.ALL) {
                                    currentType = "";
                                } else {
                                    currentType = ((DocType) (adapter.getItem(position))).getName();
                                }
                                currentDocType = ((DocType) (adapter.getItem(position))).getType();
                            }
                            //刷新列表
                            switch (((DocType) (adapter.getItem(position))).getType()) {
                                case LocalDocAndMusicVM.ALL:
                                    LocalMusicAndDocListActivity.this.fileList = localDocAndMusicVM.getAllDocItems();
                                    KLog.d("localDocAndMusicVM", "fileList.size() =" + LocalMusicAndDocListActivity.this.fileList.size());
                                    KLog.d("localDocAndMusicVM", "localDocAndMusicVM.getAllSelectedNum() =" + localDocAndMusicVM.getAllSelectedNum());
                                    KLog.d("localDocAndMusicVM", "selectedItems.size() =" + selectedItems.size());
                                    // The all tab also counts as full when selectedItems has as
                                    // many items as the list, even if the all counter disagrees.
                                    if (localDocAndMusicVM.getAllSelectedNum() == LocalMusicAndDocListActivity.this.fileList.size() || selectedItems.size() == LocalMusicAndDocListActivity.this.fileList.size()) {
                                        isSelectAll = true;
                                        setRightBtn(0, R.string.clear_all);
                                    } else {
                                        isSelectAll = false;
                                        setRightBtn(0, R.string.select_all);
                                    }
                                    break;
                                case LocalDocAndMusicVM.DOC:
                                    LocalMusicAndDocListActivity.this.fileList = localDocAndMusicVM.getDocItems();
                                    if (localDocAndMusicVM.getDocSelectedNum() == LocalMusicAndDocListActivity.this.fileList.size()) {
                                        isSelectAll = true;
                                        setRightBtn(0, R.string.clear_all);
                                    } else {
                                        isSelectAll = false;
                                        setRightBtn(0, R.string.select_all);

                                    }
                                    break;
                                case LocalDocAndMusicVM.XLS:
                                    LocalMusicAndDocListActivity.this.fileList = localDocAndMusicVM.getXlsItems();
                                    if (localDocAndMusicVM.getXlsSelectedNum() == LocalMusicAndDocListActivity.this.fileList.size()) {
                                        isSelectAll = true;
                                        setRightBtn(0, R.string.clear_all);
                                    } else {
                                        isSelectAll = false;
                                        setRightBtn(0, R.string.select_all);

                                    }
                                    break;

                                case LocalDocAndMusicVM.PPT:
                                    LocalMusicAndDocListActivity.this.fileList = localDocAndMusicVM.getPptItems();
                                    if (localDocAndMusicVM.getPptSelectedNum() == LocalMusicAndDocListActivity.this.fileList.size()) {
                                        isSelectAll = true;
                                        setRightBtn(0, R.string.clear_all);
                                    } else {
                                        isSelectAll = false;
                                        setRightBtn(0, R.string.select_all);

                                    }
                                    break;

                                case LocalDocAndMusicVM.PDF:
                                    LocalMusicAndDocListActivity.this.fileList = localDocAndMusicVM.getPdfItems();
                                    if (localDocAndMusicVM.getPdfSelectedNum() == LocalMusicAndDocListActivity.this.fileList.size()) {
                                        isSelectAll = true;
                                        setRightBtn(0, R.string.clear_all);
                                    } else {
                                        isSelectAll = false;
                                        setRightBtn(0, R.string.select_all);

                                    }
                                    break;
                                case LocalDocAndMusicVM.TXT:
                                    LocalMusicAndDocListActivity.this.fileList = localDocAndMusicVM.getTxtItems();
                                    if (localDocAndMusicVM.getTxtSelectedNum() == LocalMusicAndDocListActivity.this.fileList.size()) {
                                        isSelectAll = true;
                                        setRightBtn(0, R.string.clear_all);
                                    } else {
                                        isSelectAll = false;
                                        setRightBtn(0, R.string.select_all);

                                    }
                                    break;
                            }

                            // Rebinds the adapter to the new list in the current mode. In browse
                            // mode this also runs selectAll(false) on the new tab, which clears
                            // its picks and counters.
                            setEdit(isEdit);

                        } catch (Exception e) {
                            // An exception here is only logged; the focus has already moved even
                            // if the list swap did not finish.
                            KLog.e("doc", e.toString());
                        }
                    }
                });
                typeRecycle.setAdapter(typeAdapter);
            }

            // Empty result: the right button, bottom bar and backup button are hidden and the
            // no-data view is shown. Otherwise the footer shows the count, for example 12 files
            // fill music_total or doc_total with 12.
            if (fileList.size() == 0) {
                setRightVisible(View.GONE);
                rlBottom.setVisibility(View.GONE);
                llBackup.setVisibility(View.GONE);
                btn_all_backup.setVisibility(View.GONE);
                llNoData.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                setRightVisible(View.VISIBLE);
                rlBottom.setVisibility(View.VISIBLE);
                // The backup bar stays hidden in upload mode even when files exist.
                if (isUpload) {
                    llBackup.setVisibility(View.GONE);
                } else {
                    llBackup.setVisibility(View.VISIBLE);
                }
                btn_all_backup.setVisibility(View.VISIBLE);
                llNoData.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                listAdapter.setHasFooter(true);
                listAdapter.setFooterText(fileType == Constant.music ? getString(R.string.music_total, fileList.size()) : getString(R.string.doc_total, fileList.size()));
            }
        });
        // Runs on the shared thread pool rather than the default serial executor of AsyncTask.
        dataHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);

    }

    /**
     * The header is built first. A pull that arrives during a refresh only stops the spinner;
     * otherwise it sets isRefreshing, starts refreshData, and turns the header into a looping
     * animation. onPullEnable swaps the text and arrow as the pull crosses the release point.
     */
    private void initSwipeRefreshLayout() {
        swipeRefreshLayout.setHeaderView(createHeaderView());
        swipeRefreshLayout.setTargetScrollWithLayout(true);
        swipeRefreshLayout.setOnPullRefreshListener(new SuperSwipeRefreshLayout.OnPullRefreshListener() {

            @Override
            public void onRefresh() {
                if (isRefreshing) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    isRefreshing = true;
                    refreshData();
                    textView.setText(getString(R.string.refreshing));
                    imageView.setImageBitmap(null);
                    imageView.setBackgroundResource(R.drawable.animation_refreshing_list);
                    // The animation comes from the background just set. It is made to loop, and it
                    // is stopped before start so it always begins from its first frame.
                    animation = (AnimationDrawable) imageView.getBackground();
                    animation.setOneShot(false);
                    if (animation.isRunning()) {
                        animation.stop();
                    }
                    animation.start();
                }
            }

            @Override
            public void onPullDistance(int distance) {
            }

            @Override
            public void onPullEnable(boolean enable) {
                // enable is true once the pull is far enough to refresh: it shows release text
                // with the up arrow, and pull text with the down arrow otherwise.
                textView.setText(getString(enable ? R.string.release_to_refresh : R.string.pull_to_refresh));
                imageView.setImageBitmap(null);
                imageView.setBackgroundResource(R.color.translucent);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(enable ? R.mipmap.refresh_up : R.mipmap.refresh_down);
            }
        });
    }

    /**
     * init HeaderView
     */
    private View createHeaderView() {
        // Inflated with no parent; setHeaderView in initSwipeRefreshLayout attaches it.
        View headerView = LayoutInflater.from(swipeRefreshLayout.getContext()).inflate(R.layout.layout_swipe_refresh_header, null);
        textView = headerView.findViewById(R.id.tv_head_pull_to_refresh);
        textView.setText(getString(R.string.pull_to_refresh));
        imageView = headerView.findViewById(R.id.iv_head_image);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.mipmap.refresh_down);
        return headerView;
    }

    /**
     * Reloads the list with the same helper and keeps the current mode and tab. Called after a
     * pull, after a delete, and after a copy or move.
     */
    private void refreshData() {
        LocalDataHelper dataHelper = LocalDataHelper.getHelper();
        // The right button stays disabled until the callback below runs, so select and select all
        // cannot act on a list about to be replaced.
        setRightEnabled(false);
        if (fileType == Constant.music) {
            fileTypeFilter = Constant.FileType.audio;
            dataHelper.init(this, LocalDataHelper.DataType.AUDIO);
        } else if (fileType == Constant.doc) {
            fileTypeFilter = Constant.FileType.doc;
            dataHelper.init(this, LocalDataHelper.DataType.DOCUMNET);
        }
        dataHelper.setGetFileList(fileList -> {
            setRightEnabled(true);
            if (fileType == Constant.doc) {
                // The tabs are rebuilt from the new list before the focused tab's list is read
                // back from the VM.
                localDocAndMusicVM.getDocTypeAndData(fileList);
                // setNewInstance swaps in the new tab data; the focus index stays as it was unless
                // the fallback below resets it.
                typeAdapter.setNewInstance(localDocAndMusicVM.getTypeArray());
                //分类选择之后拿到分类的fileList
                //刷新列表
                switch (currentDocType) {
                    case LocalDocAndMusicVM.ALL:
                        LocalMusicAndDocListActivity.this.fileList = localDocAndMusicVM.getAllDocItems();
                        break;
                    case LocalDocAndMusicVM.DOC:
                        LocalMusicAndDocListActivity.this.fileList = localDocAndMusicVM.getDocItems();
                        break;
                    case LocalDocAndMusicVM.XLS:
                        LocalMusicAndDocListActivity.this.fileList = localDocAndMusicVM.getXlsItems();
                        break;

                    case LocalDocAndMusicVM.PPT:
                        LocalMusicAndDocListActivity.this.fileList = localDocAndMusicVM.getPptItems();
                        break;

                    case LocalDocAndMusicVM.PDF:
                        LocalMusicAndDocListActivity.this.fileList = localDocAndMusicVM.getPdfItems();
                        break;

                    case LocalDocAndMusicVM.TXT:
                        LocalMusicAndDocListActivity.this.fileList = localDocAndMusicVM.getTxtItems();
                        break;
                }
            } else {
                LocalMusicAndDocListActivity.this.fileList = fileList;
            }
            // If the chosen document tab is now empty and is not the all tab, fall back to tab 1,
            // focus it, and start a second load. The rest of this callback still runs with the
            // empty list, and the second load then replaces it.
            if (LocalMusicAndDocListActivity.this.fileList.size() == 0 && currentDocType != LocalDocAndMusicVM.ALL) {
                currentDocType = LocalDocAndMusicVM.ALL;
                typeAdapter.setCurFocus(0);
                refreshData();
            }
            // The adapter is rebound to the new list in the current mode, and refreshUI recomputes
            // the panels, since the list may now be empty.
            listAdapter.refresh(LocalMusicAndDocListActivity.this.fileList, isEdit);
            refreshUI(isEdit, isSelectAll);
            // Clearing the flag allows pulls, long presses and the more button again.
            isRefreshing = false;
            swipeRefreshLayout.setRefreshing(false);
        });
        dataHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    /**
     * Toggles one item's pick and keeps selectedItems and the VM counters in step. On a type tab
     * both that tab's counter and the all counter move; on the all tab only the all counter moves.
     * For example, picking a file on the XLS tab moves the XLS counter from 2 to 3 and the all
     * counter from 5 to 6.
     */
    private void onItemClick(HSFileItem item) {
        if (item.isSelected()) {
            item.setSelected(false);
            selectedItems.remove(item);
            if (fileType == Constant.doc) {
                switch (currentDocType) {
                    case LocalDocAndMusicVM.ALL:
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - 1);
                        break;
                    case LocalDocAndMusicVM.DOC:
                        localDocAndMusicVM.setDocSelectedNum(localDocAndMusicVM.getDocSelectedNum() - 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - 1);
                        break;
                    case LocalDocAndMusicVM.XLS:
                        localDocAndMusicVM.setXlsSelectedNum(localDocAndMusicVM.getXlsSelectedNum() - 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - 1);
                        break;
                    case LocalDocAndMusicVM.PPT:
                        localDocAndMusicVM.setPptSelectedNum(localDocAndMusicVM.getPptSelectedNum() - 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - 1);
                        break;
                    case LocalDocAndMusicVM.PDF:
                        localDocAndMusicVM.setPdfSelectedNum(localDocAndMusicVM.getPdfSelectedNum() - 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - 1);
                        break;
                    case LocalDocAndMusicVM.TXT:
                        localDocAndMusicVM.setTxtSelectedNum(localDocAndMusicVM.getTxtSelectedNum() - 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - 1);
                        break;
                }
            }
        } else {
            item.setSelected(true);
            selectedItems.add(item);
            if (fileType == Constant.doc) {
                switch (currentDocType) {
                    case LocalDocAndMusicVM.ALL:
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() + 1);
                        break;
                    case LocalDocAndMusicVM.DOC:
                        localDocAndMusicVM.setDocSelectedNum(localDocAndMusicVM.getDocSelectedNum() + 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() + 1);
                        break;
                    case LocalDocAndMusicVM.XLS:
                        localDocAndMusicVM.setXlsSelectedNum(localDocAndMusicVM.getXlsSelectedNum() + 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() + 1);
                        break;
                    case LocalDocAndMusicVM.PPT:
                        localDocAndMusicVM.setPptSelectedNum(localDocAndMusicVM.getPptSelectedNum() + 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() + 1);
                        break;
                    case LocalDocAndMusicVM.PDF:
                        localDocAndMusicVM.setPdfSelectedNum(localDocAndMusicVM.getPdfSelectedNum() + 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() + 1);
                        break;
                    case LocalDocAndMusicVM.TXT:
                        localDocAndMusicVM.setTxtSelectedNum(localDocAndMusicVM.getTxtSelectedNum() + 1);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() + 1);
                        break;
                }
            }
        }
        // Upload mode keeps its file kind title, so the count goes into the title only in normal
        // mode.
        if (!isUpload) {
            setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");
        }
        // Only the row at position is redrawn, which is why each caller sets position first.
        listAdapter.notifyItemChanged(position);
        if (fileType == Constant.doc) {
            switch (currentDocType) {
                case LocalDocAndMusicVM.ALL:
                    // The all tab counts as full when either the all counter or selectedItems
                    // matches the list size; each type tab checks only its own counter.
                    if (localDocAndMusicVM.getAllSelectedNum() == fileList.size() || selectedItems.size() == fileList.size()) {
                        isSelectAll = true;
                        setRightBtn(0, R.string.clear_all);
                    } else {
                        isSelectAll = false;
                        setRightBtn(0, R.string.select_all);
                    }
                    break;
                case LocalDocAndMusicVM.DOC:
                    if (localDocAndMusicVM.getDocSelectedNum() == fileList.size()) {
                        isSelectAll = true;
                        setRightBtn(0, R.string.clear_all);
                    } else {
                        isSelectAll = false;
                        setRightBtn(0, R.string.select_all);
                    }
                    break;
                case LocalDocAndMusicVM.XLS:
                    if (localDocAndMusicVM.getXlsSelectedNum() == fileList.size()) {
                        isSelectAll = true;
                        setRightBtn(0, R.string.clear_all);
                    } else {
                        isSelectAll = false;
                        setRightBtn(0, R.string.select_all);
                    }
                    break;
                case LocalDocAndMusicVM.PPT:
                    if (localDocAndMusicVM.getPptSelectedNum() == fileList.size()) {
                        isSelectAll = true;
                        setRightBtn(0, R.string.clear_all);
                    } else {
                        isSelectAll = false;
                        setRightBtn(0, R.string.select_all);
                    }
                    break;
                case LocalDocAndMusicVM.PDF:
                    if (localDocAndMusicVM.getPdfSelectedNum() == fileList.size()) {
                        isSelectAll = true;
                        setRightBtn(0, R.string.clear_all);
                    } else {
                        isSelectAll = false;
                        setRightBtn(0, R.string.select_all);
                    }
                    break;
                case LocalDocAndMusicVM.TXT:
                    if (localDocAndMusicVM.getTxtSelectedNum() == fileList.size()) {
                        isSelectAll = true;
                        setRightBtn(0, R.string.clear_all);
                    } else {
                        isSelectAll = false;
                        setRightBtn(0, R.string.select_all);
                    }
                    break;
            }
        } else {
            // Music has no tabs, so the only test is whether every row is in selectedItems.
            if (selectedItems.size() == fileList.size()) {
                isSelectAll = true;
                setRightBtn(0, R.string.clear_all);
            } else {
                isSelectAll = false;
                setRightBtn(0, R.string.select_all);
            }
        }

        // The action buttons follow the new size of selectedItems.
        setOperateEnabled();
    }

    /**
     * Stores the mode and rebinds the adapter. Leaving edit clears isSelectAll and the picks on
     * the current list, and turns pull refresh and, outside upload mode, the document tabs back
     * on. Entering edit turns pull refresh off and, outside upload mode, the tabs too.
     */
    private void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
        listAdapter.refresh(fileList, isEdit);
        if (!isEdit) {
            isSelectAll = false;
            selectAll(false);
            swipeRefreshLayout.setEnabled(true);
            if (fileType == Constant.doc) {
                if (!isUpload) {
                    typeAdapter.setEnable(true);
                }
            }
        } else {
            swipeRefreshLayout.setEnabled(false);
            if (fileType == Constant.doc) {
                if (!isUpload) {
                    typeAdapter.setEnable(false);
                }
            }
        }
        // Redraws the top bar and panels for the new mode once the picks have settled.
        refreshUI(isEdit, isSelectAll);
    }

    /**
     * Picks or unpicks every row of the current list. Picking adds only items not already in
     * selectedItems, so rows picked earlier are not listed twice. For music, selectedItems is
     * simply replaced by the whole list or emptied.
     */
    private void selectAll(boolean isSelectAll) {
        if (isSelectAll) {
            for (HSFileItem item : fileList) {
                item.setSelected(true);
                if (!selectedItems.contains(item)) {
                    selectedItems.add(item);
                }
            }
            if (fileType == Constant.doc) {
                switch (currentDocType) {
                    case LocalDocAndMusicVM.ALL:
                        // On the all tab the all counter becomes the number of all documents.
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllDocItems().size());
                        break;
                    case LocalDocAndMusicVM.DOC:
                        // The tab counter becomes the tab size and the all counter the number of
                        // picks in every tab, so files picked before are not counted twice.
                        localDocAndMusicVM.setDocSelectedNum(localDocAndMusicVM.getDocItems().size());
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());
                        break;
                    case LocalDocAndMusicVM.XLS:
                        localDocAndMusicVM.setXlsSelectedNum(localDocAndMusicVM.getXlsItems().size());
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());

                        break;
                    case LocalDocAndMusicVM.PPT:
                        localDocAndMusicVM.setPptSelectedNum(localDocAndMusicVM.getPptItems().size());
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());

                        break;
                    case LocalDocAndMusicVM.PDF:
                        localDocAndMusicVM.setPdfSelectedNum(localDocAndMusicVM.getPdfItems().size());
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());

                        break;
                    case LocalDocAndMusicVM.TXT:
                        localDocAndMusicVM.setTxtSelectedNum(localDocAndMusicVM.getTxtItems().size());
                        localDocAndMusicVM.setAllSelectedNum(selectedItems.size());

                        break;

                }
                // Once selectedItems holds every document, every counter is set to its tab's size,
                // so each tab then shows as full. For example, with 10 documents where 6 were
                // picked before, select all on a tab holding the other 4 reaches 10 and fills all
                // six counters.
                if (selectedItems.size() == localDocAndMusicVM.getAllDocItems().size()) {
                    localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllDocItems().size());
                    localDocAndMusicVM.setDocSelectedNum(localDocAndMusicVM.getDocItems().size());
                    localDocAndMusicVM.setXlsSelectedNum(localDocAndMusicVM.getXlsItems().size());
                    localDocAndMusicVM.setPptSelectedNum(localDocAndMusicVM.getPptItems().size());
                    localDocAndMusicVM.setPdfSelectedNum(localDocAndMusicVM.getPdfItems().size());
                    localDocAndMusicVM.setTxtSelectedNum(localDocAndMusicVM.getTxtItems().size());
                }

            } else {
                // Music keeps no counters, so the picks become exactly the shown list.
                selectedItems.clear();
                selectedItems.addAll(fileList);
            }
        } else {
            // Unpicking removes only the current list's items, so picks on other document tabs
            // stay.
            for (HSFileItem item : fileList) {
                item.setSelected(false);
                selectedItems.remove(item);
            }
            if (fileType == Constant.doc) {
                switch (currentDocType) {
                    case LocalDocAndMusicVM.ALL:
                        localDocAndMusicVM.setAllSelectedNum(0);
                        break;
                    case LocalDocAndMusicVM.DOC:
                        // The tab counter goes to 0 and the all counter drops by the tab's size.
                        // For example, with an all counter of 6 and a fully picked PDF tab of 4
                        // files, the all counter becomes 2.
                        localDocAndMusicVM.setDocSelectedNum(0);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - localDocAndMusicVM.getDocItems().size());
                        break;
                    case LocalDocAndMusicVM.XLS:
                        localDocAndMusicVM.setXlsSelectedNum(0);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - localDocAndMusicVM.getXlsItems().size());
                        break;
                    case LocalDocAndMusicVM.PPT:
                        localDocAndMusicVM.setPptSelectedNum(0);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - localDocAndMusicVM.getPptItems().size());
                        break;
                    case LocalDocAndMusicVM.PDF:
                        localDocAndMusicVM.setPdfSelectedNum(0);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - localDocAndMusicVM.getPdfItems().size());
                        break;
                    case LocalDocAndMusicVM.TXT:
                        localDocAndMusicVM.setTxtSelectedNum(0);
                        localDocAndMusicVM.setAllSelectedNum(localDocAndMusicVM.getAllSelectedNum() - localDocAndMusicVM.getTxtItems().size());
                        break;
                }
                // When no pick remains on any tab, every counter is reset to zero, whatever the
                // subtraction above left.
                if (selectedItems.size() == 0) {
                    localDocAndMusicVM.setAllSelectedNum(0);
                    localDocAndMusicVM.setDocSelectedNum(0);
                    localDocAndMusicVM.setXlsSelectedNum(0);
                    localDocAndMusicVM.setPptSelectedNum(0);
                    localDocAndMusicVM.setPdfSelectedNum(0);
                    localDocAndMusicVM.setTxtSelectedNum(0);

                }

            } else {
                // Music clears the whole pick list.
                selectedItems.clear();
            }

        }
        // The action buttons follow the new size of selectedItems.
        setOperateEnabled();
    }

    /**
     * Redraws the screen from the mode flags. It sets the top bar, switches between the list and
     * the empty view, refreshes the footer, the adapter and the document tabs, and then picks the
     * bottom bar: upload mode shows the upload bar; otherwise edit shows the operate bar and
     * browse shows the backup bar.
     */
    @SuppressLint("SetTextI18n")
    private void refreshUI(boolean isEdit, boolean isSelectAll) {
        if (isEdit) {
            setLeftBtn(0, R.string.cancel);
            // In edit mode the right button text follows isSelectAll, and outside upload mode the
            // title shows the pick count.
            setRightBtn(0, isSelectAll ? R.string.clear_all : R.string.select_all);
            if (!isUpload) {
                setCenterTitle(getString(R.string.selected) + "(" + selectedItems.size() + ")");
            }
        } else {
            setLeftBtn(R.mipmap.white_back, 0);
            if (fileType == Constant.music) {
                setCenterTitle(R.string.local_music);
            } else if (fileType == Constant.doc) {
                setCenterTitle(R.string.local_doc);
            }
            setRightBtn(0, R.string.local_select);
        }
        if (fileList.size() == 0) {
            setRightVisible(View.GONE);
            rlBottom.setVisibility(View.GONE);
            btn_all_backup.setVisibility(View.GONE);
            llNoData.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            setRightVisible(View.VISIBLE);
            rlBottom.setVisibility(View.VISIBLE);
            btn_all_backup.setVisibility(View.VISIBLE);
            llNoData.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            listAdapter.setHasFooter(true);
            listAdapter.setFooterText(fileType == Constant.music ? getString(R.string.music_total, fileList.size()) : getString(R.string.doc_total, fileList.size()));
        }
        // A full redraw, because selectAll and setEdit may change the pick state of many rows at
        // once.
        listAdapter.notifyDataSetChanged();
        //刷新doc类型列表
        if (fileType == Constant.doc) {
            // The tab row hides when the current list is empty and redraws its tabs otherwise.
            if (fileList.size() != 0) {
                typeRecycle.setVisibility(View.VISIBLE);
                typeAdapter.notifyDataSetChanged();
            } else {
                typeRecycle.setVisibility(View.GONE);
            }
        }
        if (isUpload) {
            llBackup.setVisibility(View.GONE);
            llOperate.setVisibility(View.GONE);
            rlUpload.setVisibility(View.VISIBLE);
        } else {
            rlUpload.setVisibility(View.GONE);
            llOperate.setVisibility(isEdit ? View.VISIBLE : View.GONE);
            llBackup.setVisibility(isEdit ? View.GONE : View.VISIBLE);
        }
        setOperateEnabled();
    }

    /**
     * Copy, move, delete and upload need at least one pick, and the upload button then shows the
     * add label with the count, for example (3). More needs exactly one pick because it opens that
     * single file.
     */
    private void setOperateEnabled() {
        if (selectedItems.size() > 0) {
            tvCopy.setEnabled(true);
            tvMove.setEnabled(true);
            tvDel.setEnabled(true);
            btn_upload.setEnabled(true);
            btn_upload.setText(getString(R.string.add) + "(" + selectedItems.size() + ")");
        } else {
            tvCopy.setEnabled(false);
            tvMove.setEnabled(false);
            tvDel.setEnabled(false);
            btn_upload.setEnabled(false);
            btn_upload.setText(getString(R.string.add));
        }
        tvMore.setEnabled(selectedItems.size() == 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The upload screen always closes. In normal mode the first press leaves edit mode and a press
     * in browse mode closes the screen.
     */
    @Override
    public void onTopBarClickLeft() {
        if (isUpload) {
            //如果是上传的界面
            finish();
        } else {
            if (isEdit) {
                setEdit(false);
            } else {
                finish();
            }
        }
    }

    /**
     * In edit mode this toggles select all for the current tab and redraws; in browse mode it
     * enters edit mode.
     */
    @Override
    public void onTopBarClickRight() {
        if (isEdit) {
            isSelectAll = !isSelectAll;
            selectAll(isSelectAll);
            refreshUI(isEdit, isSelectAll);
        } else {
            setEdit(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back takes the same path as the left top bar button and is consumed, so the system never
     * closes the screen on its own.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onTopBarClickLeft();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The more button enters edit mode and picks its row as a tap in edit mode does, counters
     * included. It is ignored during a refresh.
     */
    @Override
    public void moreFileOnClick(int position, HSFileItem item) {
        if (isRefreshing) {
            return;
        }
        this.position = position;
        setEdit(true);
        onItemClick(item);
    }

    /**
     * Copy and move write the operation, the source and the picks to SAFOpBoard and open
     * TransActivity to choose a destination. Delete asks for confirmation and runs the operation
     * at once. More opens the single pick. Upload adds the picks to the USB target. The path row
     * opens TransActivity to choose that USB folder.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_copy:
                SAFOpBoard.INSTANCE.setOp(Op.Copy);
                SAFOpBoard.INSTANCE.setFrom(From.Local);
                // The board is filled before TransActivity starts, because onActivityResult later
                // runs easyDoTask on whatever the board holds once a path is chosen.
                SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                Intent intent = new Intent(this, TransActivity.class);
                intent.putExtra(Constant.TYPE, "choose_path");
                startActivityForResult(intent, UsbFileFragment.CHOOSE_PATH_CODE);
                break;
            case R.id.tv_move:
                SAFOpBoard.INSTANCE.setOp(Op.Move);
                SAFOpBoard.INSTANCE.setFrom(From.Local);
                SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                Intent moveIntent = new Intent(this, TransActivity.class);
                moveIntent.putExtra(Constant.TYPE, "choose_path");
                startActivityForResult(moveIntent, UsbFileFragment.CHOOSE_PATH_CODE);
                break;
            case R.id.tv_del:
                DialogUtil.confirmMessage(this, 0, R.string.confirm_delete_select, (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    SAFOpBoard.INSTANCE.setOp(Op.Delete);
                    SAFOpBoard.INSTANCE.setFrom(From.Local);
                    SAFOpBoard.INSTANCE.setOpLocalFiles(getFileList());
                    TransDialogUtil.INSTANCE.easyDoTask(this);
                    // The dismiss callback leaves edit mode, drops every pick, including those on
                    // other tabs, reloads and redraws, and returns RESULT_OK to the caller. It
                    // returns null to meet the callback's return type.
                    TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                        setEdit(false);
                        selectedItems.clear();
                        refreshData();
                        refreshUI(isEdit, isSelectAll);
                        setResult(RESULT_OK);
                        return null;
                    });
                });
                break;
            case R.id.tv_more:
                // The button is enabled only with exactly one pick, and this check repeats that
                // rule. An exception while opening is logged and shown as a toast.
                if (selectedItems.size() == 1) {
                    try {
                        FileUtil.openFile(this, selectedItems.get(0).getFilePath(), true);
                    } catch (Exception e) {
                        KLog.e("文件打开失败", e.toString());
                        ToastUtil.showShortToast(R.string.no_app_to_open_file);
                    }
                }
                break;
            case R.id.btn_upload:

                // The upload target is always the USB side, and the screen closes once the add
                // task's dialog is dismissed.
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
            // The chosen folder comes back with UP_CHOOSE_PATH_CODE and is shown in the path label
            // by onActivityResult.
            case R.id.ll_path:
                Intent uploadIntent = new Intent(this, TransActivity.class);
                uploadIntent.putExtra(Constant.TYPE, "upload_choose_path");
                uploadIntent.putExtra(Constant.HAVE, TransActivity.USB);
                startActivityForResult(uploadIntent, UsbFileFragment.UP_CHOOSE_PATH_CODE);
                break;
        }
    }

    /**
     * Deletes each picked file from disk, asks for a gallery update by file name, removes the row
     * from fileList, then clears the picks, leaves edit mode and reports RESULT_OK.
     */
    private void deleteFile() {
        for (HSFileItem item : selectedItems) {
            File file = new File(item.getFilePath());
            file.delete();
            FileUtil.updateGallery(file.getName());
            fileList.remove(item);
        }
        selectedItems.clear();
        setEdit(false);
        setResult(RESULT_OK);
    }

    /**
     * Converts the picks into the LocalFileItem list that SAFOpBoard works on.
     */
    private List<LocalFileItem> getFileList() {
        return SAFOpBoard.hSFileItemList2LocalFileItemList(selectedItems);
    }


    /**
     * Handles three results: a destination chosen for copy or move, a USB folder chosen for
     * upload, and the drive access grant requested with code 888 by the backup button.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == UsbFileFragment.CHOOSE_PATH_CODE && resultCode == RESULT_OK) {
            // Leaves edit mode, runs the copy or move already set up on the board, and reloads the
            // list once its dialog is dismissed.
            setEdit(false);
            TransDialogUtil.INSTANCE.easyDoTask(this);
            TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                refreshData();
                return null;
            });
        } else if (requestCode == UsbFileFragment.UP_CHOOSE_PATH_CODE && resultCode == RESULT_OK) {
            // The same label rule as in initData: a drive root with only one known drive shows the
            // drive's display name, and anything else shows the folder name.
            if (SAFOpBoard.INSTANCE.getUsbTargetPath().getParentFile() == null && SAFHelper.usbList.size() == 1) {
                tv_choose_path.setText(SAFHelper.usbList.get(0).getDisPlayName());
            } else {
                tv_choose_path.setText(SAFOpBoard.INSTANCE.getUsbTargetPath().getName());
            }
        } else if (requestCode == 888 && resultCode == Activity.RESULT_OK) {
            // The grant is saved first. Each drive whose name appears in the returned tree URI
            // string then gets that tree as its rootUri, has its used size computed, and has the
            // URI string stored under its name.
            SAFHelper.savePermission(this, data);
            for (int i = 0; i < SAFHelper.usbList.size(); i++) {
                if (data.getDataString().contains(SAFHelper.usbList.get(i).name)) {
                    SAFHelper.usbList.get(i).rootUri = DocumentFile.fromTreeUri(this, data.getData());
                    SAFHelper.initUsedSize(SAFHelper.usbList.get(i));
                    SharedPreferencesUtil.setParam(this, SAFHelper.usbList.get(i).name, data.getData().toString());
                }
            }
            // The same one-entry type list as the backup button, audio for music and doc
            // otherwise, so the backup resumes right after the grant.
            List<Constant.FileType> fileTypes = new ArrayList<>();
            if (fileType == Constant.music) {
                //将List赋值为选择的类型,来备份对应的类型所有文件
                fileTypes.add(Constant.FileType.audio);
            } else {
                fileTypes.add(Constant.FileType.doc);
            }
            BackUpUtil.startBackUp(this, fileTypes);
        }
    }

    /**
     * Paired with stopLoading in the load callback: shows the animation and locks pull refresh and
     * the right button while the first load runs.
     */
    private void startLoading() {
        showLoading();
        swipeRefreshLayout.setEnabled(false);
        setRightEnabled(false);
    }

    private void showLoading() {
        loadLayout.setVisibility(View.VISIBLE);
        loadImg.playAnimation();
    }

    /**
     * Hides the animation and unlocks the right button. Pull refresh is turned back on only
     * outside upload mode, where the list should not reload under the user's picks.
     */
    private void stopLoading() {
        hideLoading();
        if (isUpload) {
            swipeRefreshLayout.setEnabled(false);
        } else {
            swipeRefreshLayout.setEnabled(true);
        }
        setRightEnabled(true);
    }

    /**
     * The animation is cancelled before its layout is hidden, so it does not keep running out of
     * view.
     */
    private void hideLoading() {
        loadImg.cancelAnimation();
        loadLayout.setVisibility(View.GONE);
    }
}
