/*
 * Runs the home screen, showing phone and USB storage use, per-category sizes and contact count,
 * and letting the user tick categories and start a backup to USB. onCreateView binds views and
 * listeners through initView. onViewCreated loads sizes through initData and may prompt for SD
 * card tree access. onResume calls getSpace, which redraws the storage bars and shows or hides the
 * backup controls from SAFHelper.usbList. State is shared through static fields
 * (MainActivity.curMode, StorageHelper.TFCARD, SAFHelper.usbList). Permission request codes
 * 3450–3456 and activity request codes 2–5 and 8000 are resolved in the two result callbacks.
 */
package com.ixrevia.hibackup.UI;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.backup.BackUpUtil;
import com.ixrevia.hibackup.contact.ContactActivity;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.localfile.LocalAndTFActivity;
import com.ixrevia.hibackup.localfile.LocalDataHelper;
import com.ixrevia.hibackup.localfile.LocalFileActivity;
import com.ixrevia.hibackup.localfile.LocalMusicAndDocListActivity;
import com.ixrevia.hibackup.localfile.localImage.LocalImageAlbumActivity;
import com.ixrevia.hibackup.localfile.localVideo.LocalVideoListActivity;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.ixrevia.hibackup.utils.DialogUtil;
import com.ixrevia.hibackup.utils.DocumentsUtils;
import com.ixrevia.hibackup.utils.PermissionUtil;
import com.ixrevia.hibackup.utils.SP;
import com.ixrevia.hibackup.utils.StorageHelper;
import com.ixrevia.hibackup.utils.ToolUtils;
import com.ixrevia.hibackup.utils.UtilKt;
import com.socks.library.KLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 主页的fragment
 */
public class MainFragment extends Fragment implements View.OnClickListener {

    /**
     * Text and bar pairs: tv_mb_space and sb_mb_space show phone storage as used/total and as a
     * 0–100 percentage; tv_usb_space and sb_usb_space do the same for all USB drives combined, all
     * filled by getSpace.
     */
    private TextView tv_mb_space;
    private SeekBar sb_mb_space;
    private TextView tv_usb_space;
    private SeekBar sb_usb_space;
    /**
     * Clickable storage cards; getSpace enables llUsb only while at least one USB drive is listed.
     */
    private LinearLayout llPhone, llUsb;
    private RelativeLayout rlImage, rlAudio, rlVideo, rlDocument, rlContract;
    private RelativeLayout rlPermissionMsg;
    /**
     * Category tick boxes that decide what onClick puts in the backup list; getSpace hides and
     * unchecks them whenever no USB drive is present.
     */
    private CheckBox imgSelect, audSelect, vidSelect, cotSelect, docSelect;
    private Button backUpButton;
    /**
     * Host activity, set in onAttach by a cast, so this fragment can only be attached to a
     * MainActivity (any other host throws ClassCastException).
     */
    private MainActivity context;
    private TextView tvImgSize, tvVidSize, tvAudSize, tvDocSize, tvConSize;
    private TextView tvTipMsg, tvTipTitle;
    private TextView tv_usb_name;
    private ImageView iv_more;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Sizes are loaded only in Normal mode; in ViewMode the size labels keep their layout
        // state.
        if (MainActivity.curMode == MainActivity.Mode.Normal && getActivity() != null) {
            if (getActivity().getIntent().getBooleanExtra("usb_detach", false)) {
                // When the activity was started with the usb_detach extra, loading waits 1000 ms
                // on the main handler instead of running at once.
                HSApplication.mainHandler.postDelayed(this::initData, 1000);
            } else {
                initData();
            }
        }
        //外置sd卡权限
        if(TextUtils.isEmpty(StorageHelper.TFCARD)){
            StorageHelper.getStorageData(getActivity());
            StorageHelper.getTFPath(getActivity());
        }
        // The tree access prompt is shown only once a card path is known, since
        // showOpenDocumentTree builds a File from TFCARD.
        if(!TextUtils.isEmpty(StorageHelper.TFCARD)) {
         showOpenDocumentTree();
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = (MainActivity) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        getSpace();
    }

    /**
     * Asks for access to the SD card volume, with the answer arriving in onActivityResult under
     * code 8000. getStorageVolume returns null when the path is on no known volume, and then
     * nothing is asked. On versions above Q neither branch matches and nothing happens.
     */
    private void showOpenDocumentTree() {
            StorageManager sm = (StorageManager) getActivity().getSystemService(Context.STORAGE_SERVICE);
            StorageVolume storageVolume = sm.getStorageVolume(new File(StorageHelper.TFCARD));
            // The exact-Q test comes first, so the later "<= Q" branch in practice covers only
            // versions below Q.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                if (storageVolume != null) {
                    Intent intent = storageVolume.createOpenDocumentTreeIntent();
                    // The granted tree URI is stored in SP under the card path itself; the empty
                    // default means access was never granted.
                    String fileUri = SP.get(StorageHelper.TFCARD, "");
                    if (TextUtils.isEmpty(fileUri)) {
                        // On Q the user first sees an explanation dialog, and the system picker
                        // opens only when they confirm.
                        DialogUtil.confirmMessage(getActivity(), R.string.usb_permission, R.string.tf_tip, getString(R.string.go_permission), (dialog, which) -> {
                            startActivityForResult(intent, 8000);
                            dialog.dismiss();
                        });
                    } else {
                        Uri uri = Uri.parse(fileUri);
                        // A stored URI whose permission is no longer held leads to the same prompt
                        // as having none.
                        if (uri == null || !SAFHelper.queryHasPermission(HSApplication.mContext, uri)) {
                            DialogUtil.confirmMessage(getActivity(), R.string.usb_permission, R.string.tf_tip, getString(R.string.go_permission), (dialog, which) -> {
                                startActivityForResult(intent, 8000);
                                dialog.dismiss();
                            });
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                if (storageVolume != null) {
                    // Below Q the volume access request opens directly, with no dialog first; a
                    // null directory asks for the whole volume.
                    startActivityForResult(storageVolume.createAccessIntent(null), 8000);
                }
            }
    }


    /**
     * Finds every view and routes all card and button clicks to onClick and all tick-box changes
     * to changeListener; onClick and changeListener both rely on these fields being set.
     */
    private void initView(View view) {
        llPhone = view.findViewById(R.id.ll_phone);
        llUsb = view.findViewById(R.id.ll_usb);

        rlImage = view.findViewById(R.id.rl_picture);
        rlAudio = view.findViewById(R.id.rl_audio);
        rlVideo = view.findViewById(R.id.rl_video);
        rlDocument = view.findViewById(R.id.rl_docment);
        rlContract = view.findViewById(R.id.rl_contract);

        rlPermissionMsg = view.findViewById(R.id.rl_permission_msg);

        imgSelect = view.findViewById(R.id.iv_img_select);
        audSelect = view.findViewById(R.id.iv_audio_select);
        vidSelect = view.findViewById(R.id.iv_video_select);
        cotSelect = view.findViewById(R.id.iv_contract_select);
        docSelect = view.findViewById(R.id.iv_doc_select);
        tv_mb_space = view.findViewById(R.id.tv_mb_space);
        tv_usb_name = view.findViewById(R.id.usb_name);
        tv_usb_space = view.findViewById(R.id.tv_usb_space);
        sb_mb_space = view.findViewById(R.id.sb_mb_space);
        sb_usb_space = view.findViewById(R.id.sb_usb_space);
        tvImgSize = view.findViewById(R.id.tv_image_size);
        tvVidSize = view.findViewById(R.id.tv_vid_size);
        tvAudSize = view.findViewById(R.id.tv_aud_size);
        tvDocSize = view.findViewById(R.id.tv_doc_size);
        tvConSize = view.findViewById(R.id.tv_con_size);

        tvTipTitle = view.findViewById(R.id.tv_permission_title);
        tvTipMsg = view.findViewById(R.id.tv_profession_msg);
        backUpButton = view.findViewById(R.id.btn_backup);

        iv_more = view.findViewById(R.id.iv_more);
        iv_more.setOnClickListener(this);
        backUpButton.setOnClickListener(this);
        llPhone.setOnClickListener(this);
        llUsb.setOnClickListener(this);
        rlImage.setOnClickListener(this);
        rlAudio.setOnClickListener(this);
        rlVideo.setOnClickListener(this);
        rlContract.setOnClickListener(this);
        rlDocument.setOnClickListener(this);
        imgSelect.setOnCheckedChangeListener(changeListener);
        audSelect.setOnCheckedChangeListener(changeListener);
        vidSelect.setOnCheckedChangeListener(changeListener);
        cotSelect.setOnCheckedChangeListener(changeListener);
        docSelect.setOnCheckedChangeListener(changeListener);

        // Sets the button state once from the boxes' current states; after that changeListener and
        // getSpace keep it in step.
        backUpButton.setEnabled(imgSelect.isChecked() || vidSelect.isChecked() || audSelect.isChecked() || docSelect.isChecked() || cotSelect.isChecked());
    }

    /**
     * With storage permission, starts four size scans (image, video, audio, document), each of
     * which writes its formatted total into its label when done. Without it the four labels are
     * hidden. The contact count is refreshed either way, because refreshContactCount checks its
     * own permission.
     */
    private void initData() {


        if (PermissionUtil.hasPermission(context, PermissionUtil.storagePermssion)) {
            tvImgSize.setVisibility(View.VISIBLE);
            tvVidSize.setVisibility(View.VISIBLE);
            tvAudSize.setVisibility(View.VISIBLE);
            tvDocSize.setVisibility(View.VISIBLE);

            // Each category takes its own helper from getHelper and runs it once; an AsyncTask
            // instance cannot be executed a second time, so the helpers cannot be reused between
            // calls.
            LocalDataHelper imageHelper = LocalDataHelper.getHelper();
            imageHelper.init(context, LocalDataHelper.DataType.IMAGE_TOTAL_SIZE);
            imageHelper.setGetTotalSize((totalSize, pathList) -> {
                tvImgSize.setText(ToolUtils.formatSize(context, totalSize));
            });
            // THREAD_POOL_EXECUTOR lets the four scans run in parallel instead of queueing on
            // AsyncTask's serial default executor.
            imageHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);

            LocalDataHelper videoHelper = LocalDataHelper.getHelper();
            videoHelper.init(context, LocalDataHelper.DataType.VIDEO_TOTAL_SIZE);
            videoHelper.setGetTotalSize((totalSize, pathList) -> {
                tvVidSize.setText(ToolUtils.formatSize(context, totalSize));
            });
            videoHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);

            LocalDataHelper audioHelper = LocalDataHelper.getHelper();
            audioHelper.init(context, LocalDataHelper.DataType.AUDIO_TOTAL_SIZE);
            audioHelper.setGetTotalSize((totalSize, pathList) -> {
                tvAudSize.setText(ToolUtils.formatSize(context, totalSize));
            });
            audioHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
            getDocTotalSize();
        } else {
            tvImgSize.setVisibility(View.INVISIBLE);
            tvVidSize.setVisibility(View.INVISIBLE);
            tvAudSize.setVisibility(View.INVISIBLE);
            tvDocSize.setVisibility(View.INVISIBLE);
        }

        refreshContactCount();
    }

    /**
     * Starts only the document size scan and does no permission check of its own; initData calls
     * it after its storage check.
     */
    public void getDocTotalSize() {
        LocalDataHelper docHelper = LocalDataHelper.getHelper();
        docHelper.init(context, LocalDataHelper.DataType.DOC_TOTAL_SIZE);
        docHelper.setGetTotalSize((totalSize, pathList) -> {
            tvDocSize.setText(ToolUtils.formatSize(context, totalSize));
        });
        docHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    //更新联系人数量
    public void refreshContactCount() {
        // Counts contacts on a new background thread and posts the label update to the main
        // thread. If permission is missing, or anything throws while starting, the count label is
        // hidden or the error is only printed.
        try {
            if (PermissionUtil.hasPermission(context, PermissionUtil.contactPermssion)) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int count = BackUpUtil.getContactInfoOnlyName(context).size();
                        HSApplication.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Skips the update if the fragment has been detached meanwhile,
                                // since getString would throw IllegalStateException on a detached
                                // fragment.
                                if (MainFragment.this.getContext() != null) {
                                    tvConSize.setVisibility(View.VISIBLE);
                                    // The number is joined directly to a localized suffix, for
                                    // example 12 followed by the contact_count text.
                                    tvConSize.setText(count + getString(R.string.contact_count));
                                }
                            }
                        });
                    }
                }).start();
            } else {
                tvConSize.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //更新U盘&手机存储 进度条
    public void getSpace() {
        try {
                // Used space is total minus available; for example 64 GB total with 16 GB free
                // gives 48 GB used.
                float mbUsed = SAFHelper.queryTotalExternal() - SAFHelper.queryAvailableExternal();
                float mbTotal = SAFHelper.queryTotalExternal();
                //手机存储空间
                tv_mb_space.setText(ToolUtils.formatSize(HSApplication.mContext, mbUsed) + "/" + ToolUtils.formatSize(HSApplication.mContext, mbTotal));
                // Continuing the example, 48 / 64 * 100 gives 75. A zero total gives NaN (cast to
                // 0) or Infinity (cast to Integer.MAX_VALUE), and the clamps below keep the bar
                // within 0–100.
                int mb_progress = (int) (mbUsed / mbTotal * 100);
                if (mb_progress < 0) {
                    mb_progress = 0;
                }
                if (mb_progress > 100) {
                    mb_progress = 100;
                }
                sb_mb_space.setProgress(mb_progress);
                //U盘空间
                if (SAFHelper.usbList.size() > 0) {
                    llUsb.setEnabled(true);
                    if(SAFHelper.usbList.size() == 1) {
                        String name = SAFHelper.usbList.get(0).getDisPlayName();
                        if(!TextUtils.isEmpty(name)) {
                            tv_usb_name.setText(name);
                        }else{
                            tv_usb_name.setText(getString(R.string.usb_space));
                        }
                    }else{
                        tv_usb_name.setText(getString(R.string.usb_space));
                    }
                    // Adds up space over all drives, and a drive reporting used space of zero or
                    // less adds only its total. For example, an 8 GB drive with 2 GB used and a 16
                    // GB drive reporting 0 give 2/24, so the bar shows 8.
                    float usbuseds = 0;
                    float usbTotals = 0;
                    for (SAFHelper.USBState usb:SAFHelper.usbList) {
                        if (usb.usedSpace > 0) {

                            usbuseds += usb.usedSpace;
                            usbTotals += usb.totalSpace;
                        } else {

                            usbTotals += usb.totalSpace;
                        }
                    }
                    tv_usb_space.setText(ToolUtils.formatSize(HSApplication.mContext, usbuseds) + "/" + ToolUtils.formatSize(HSApplication.mContext, usbTotals));
                    // The same clamping applies here; if every drive reports a total of 0, the
                    // result is NaN, which casts to 0.
                    int usb_progress = (int) (usbuseds / usbTotals * 100);
                    if (usb_progress < 0) {
                        usb_progress = 0;
                    }
                    if (usb_progress > 100) {
                        usb_progress = 100;
                    }
                    sb_usb_space.setProgress(usb_progress);
                } else {
                    llUsb.setEnabled(false);
                    tv_usb_name.setText(getString(R.string.no_usb));
                    tv_usb_space.setText(getString(R.string.insert_usb));
                    sb_usb_space.setProgress(0);
                }

                //未插入USB,不显示备份按钮
                backUpButton.setVisibility(SAFHelper.usbList.size() > 0 ? View.VISIBLE : View.GONE);
                imgSelect.setVisibility(SAFHelper.usbList.size() > 0 ? View.VISIBLE : View.GONE);
                audSelect.setVisibility(SAFHelper.usbList.size() > 0 ? View.VISIBLE : View.GONE);
                vidSelect.setVisibility(SAFHelper.usbList.size() > 0 ? View.VISIBLE : View.GONE);
                cotSelect.setVisibility(SAFHelper.usbList.size() > 0 ? View.VISIBLE : View.GONE);
                docSelect.setVisibility(SAFHelper.usbList.size() > 0 ? View.VISIBLE : View.GONE);
                if (SAFHelper.usbList.size() == 0) {
                    imgSelect.setChecked(false);
                    audSelect.setChecked(false);
                    vidSelect.setChecked(false);
                    cotSelect.setChecked(false);
                    docSelect.setChecked(false);
                }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onClick(View v) {
        // In ViewMode every click except the menu icon only shows the protocol screen and stops.
        if (v.getId() != R.id.iv_more &&MainActivity.curMode == MainActivity.Mode.ViewMode) {
            UtilKt.showProtocol(context);
            return;
        }
        switch (v.getId()) {
            case R.id.iv_more://侧滑菜单
                context.mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.ll_phone://打开手机存储文件
                // With a known SD card path, the phone card opens the combined phone-and-card
                // browser instead of the phone-only one.
                if (TextUtils.isEmpty(StorageHelper.TFCARD)){
                    startActivity(new Intent(context, LocalFileActivity.class));
                }else {
                    startActivity(new Intent(context, LocalAndTFActivity.class));
                }
                break;
            case R.id.ll_usb://切换到U盘页
                if (context != null) {
                    // The USB tab opens only if the activity's partition permission check passes.
                    if(!MainActivity.checkOnePartitionPermission(context)) return;
                    context.switchTabSelection(MainActivity.ID_USB);
                }
                break;
            case R.id.rl_audio:
                // The category tiles follow one pattern: open the list screen if permission is
                // held, otherwise show the tip banner and ask for permission. Each ask uses a code
                // (audio 3453, contacts 3452, document 3454, picture 3450, video 3451) that
                // onRequestPermissionsResult maps back to the same screen.
                if (PermissionUtil.hasPermission(context, PermissionUtil.storagePermssion)) {
                    // The audio tile opens the shared list screen with index 3 and the document
                    // tile with index 4. Their request codes 3 and 4, like 5 for pictures and 2
                    // for video, make onActivityResult reload sizes on RESULT_OK.
                    startActivityForResult(new Intent(context, LocalMusicAndDocListActivity.class).putExtra("index", 3), 3);
                } else {
                    rlPermissionMsg.setVisibility(View.VISIBLE);
                    tvTipTitle.setText(R.string.save_permission_tips);
                    tvTipMsg.setText(R.string.save_permission_tips1);
                    requestPermissions(PermissionUtil.storagePermssion, 3453);
                }

                break;
            case R.id.rl_contract:
                if (PermissionUtil.hasPermission(context, PermissionUtil.contactPermssion)) {
                    startActivity(new Intent(context, ContactActivity.class));
                } else {
                    rlPermissionMsg.setVisibility(View.VISIBLE);
                    tvTipTitle.setText(R.string.contact_msg_1);
                    tvTipMsg.setText(R.string.contact_msg_2);
                    requestPermissions(PermissionUtil.contactPermssion, 3452);
                }

                break;
            case R.id.rl_docment:
                if (PermissionUtil.hasPermission(context, PermissionUtil.storagePermssion)) {
                    startActivityForResult(new Intent(context, LocalMusicAndDocListActivity.class).putExtra("index", 4), 4);
                } else {
                    rlPermissionMsg.setVisibility(View.VISIBLE);
                    tvTipTitle.setText(R.string.save_permission_tips);
                    tvTipMsg.setText(R.string.save_permission_tips1);
                    requestPermissions(PermissionUtil.storagePermssion, 3454);
                }
                break;
            case R.id.rl_picture:
                if (PermissionUtil.hasPermission(context, PermissionUtil.storagePermssion)) {
                    startActivityForResult(new Intent(context, LocalImageAlbumActivity.class), 5);
                } else {
                    rlPermissionMsg.setVisibility(View.VISIBLE);
                    tvTipTitle.setText(R.string.save_permission_tips);
                    tvTipMsg.setText(R.string.save_permission_tips1);
                    requestPermissions(PermissionUtil.storagePermssion, 3450);
                }

                break;
            case R.id.rl_video:
                if (PermissionUtil.hasPermission(context, PermissionUtil.storagePermssion)) {
                    startActivityForResult(new Intent(context, LocalVideoListActivity.class), 2);
                } else {
                    rlPermissionMsg.setVisibility(View.VISIBLE);
                    tvTipTitle.setText(R.string.save_permission_tips);
                    tvTipMsg.setText(R.string.save_permission_tips1);
                    requestPermissions(PermissionUtil.storagePermssion, 3451);
                }

                break;
            case R.id.btn_backup:
                if (!MainActivity.checkOnePartitionPermission(context))
                    return;
                // isFastDoubleClick drops a repeated tap, so a quick double tap does not start two
                // backups.
                if (!ToolUtils.isFastDoubleClick()) {
                    // The list is always built in the order image, video, audio, doc, contact,
                    // whatever order the boxes were ticked in.
                    List<Constant.FileType> list = new ArrayList<>();
                    if (imgSelect.isChecked()) {
                        list.add(Constant.FileType.image);
                    }
                    if (vidSelect.isChecked()) {
                        list.add(Constant.FileType.video);
                    }
                    if (audSelect.isChecked()) {
                        list.add(Constant.FileType.audio);
                    }
                    if (docSelect.isChecked()) {
                        list.add(Constant.FileType.doc);
                    }
                    if (cotSelect.isChecked()) {
                        list.add(Constant.FileType.contact);

                    }

                    // Contacts alone need contacts permission, and files alone need storage
                    // permission; in these two cases code 0 gets no special handling later.
                    // Contacts with files, or an empty list, fall to the last branch, which checks
                    // appPermssion but asks only for contacts under 3456; the result handler then
                    // asks for storage next.
                    if (list.contains(Constant.FileType.contact) && list.size() == 1) {
                        if (!PermissionUtil.hasPermission(context, PermissionUtil.contactPermssion)) {
                            rlPermissionMsg.setVisibility(View.VISIBLE);
                            tvTipTitle.setText(R.string.contact_msg_1);
                            tvTipMsg.setText(R.string.contact_msg_2);
                            requestPermissions(PermissionUtil.contactPermssion, 0);
                            return;
                        }
                    } else if (!list.contains(Constant.FileType.contact) && list.size() > 0) {
                        if (!PermissionUtil.hasPermission(context, PermissionUtil.storagePermssion)) {
                            rlPermissionMsg.setVisibility(View.VISIBLE);
                            tvTipTitle.setText(R.string.save_permission_tips);
                            tvTipMsg.setText(R.string.save_permission_tips1);
                            requestPermissions(PermissionUtil.storagePermssion, 0);
                            return;
                        }
                    } else {
                        if (!PermissionUtil.hasPermission(context, PermissionUtil.appPermssion)) {
                            rlPermissionMsg.setVisibility(View.VISIBLE);
                            tvTipTitle.setText(R.string.contact_msg_1);
                            tvTipMsg.setText(R.string.contact_msg_2);
                            requestPermissions(PermissionUtil.contactPermssion, 3456);
                            return;
                        }
                    }
                    // On Android 11 and later, a backup without all-files access goes ahead only
                    // if ToolUtils.hasStoragePermission returns true; otherwise the failure is
                    // logged and nothing starts.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if(!Environment.isExternalStorageManager()) {
                            if (!ToolUtils.hasStoragePermission(getActivity(), 0)) {
                                KLog.e("android 11 首页无存储访问权限");
                                return;
                            }
                        }
                    }

                    BackUpUtil.startBackUp(context, list);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by all five boxes. It highlights a ticked tile with that category's background and
     * clears it when unticked, then works out the button state again.
     */
    private final CompoundButton.OnCheckedChangeListener changeListener = (buttonView, isChecked) -> {
        switch (buttonView.getId()) {
            case R.id.iv_img_select:
                rlImage.setBackground(isChecked ? context.getDrawable(R.drawable.image_background) : context.getDrawable(R.drawable.transparent));
                break;
            case R.id.iv_audio_select:
                rlAudio.setBackground(isChecked ? context.getDrawable(R.drawable.audio_background) : context.getDrawable(R.drawable.transparent));
                break;
            case R.id.iv_video_select:
                rlVideo.setBackground(isChecked ? context.getDrawable(R.drawable.video_background) : context.getDrawable(R.drawable.transparent));
                break;
            case R.id.iv_contract_select:
                rlContract.setBackground(isChecked ? context.getDrawable(R.drawable.contract_background) : context.getDrawable(R.drawable.transparent));
                break;
            case R.id.iv_doc_select:
                rlDocument.setBackground(isChecked ? context.getDrawable(R.drawable.doc_background) : context.getDrawable(R.drawable.transparent));
                break;
        }

        // The button is enabled only when a drive is present and at least one box is ticked; for
        // example, a drive plus only video ticked gives enabled, while no drive always gives
        // disabled.
        backUpButton.setEnabled(
                SAFHelper.usbList.size() > 0?
                        (imgSelect.isChecked() || vidSelect.isChecked() || audSelect.isChecked() || docSelect.isChecked() || cotSelect.isChecked()):false
        );

    };

    /**
     * Every permission answer, granted or not, reloads the sizes and hides the tip banner. If the
     * answered permissions are now held, the screen that asked for them is opened.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        initData();
        rlPermissionMsg.setVisibility(View.GONE);
        // hasPermission is given the permissions just requested, so a partial grant does not open
        // the screen.
        if (requestCode == 3452 && PermissionUtil.hasPermission(context, permissions)) {
            startActivity(new Intent(context, ContactActivity.class));//通讯录权限
        } else if (requestCode == 3450 && PermissionUtil.hasPermission(context, permissions)) {
            startActivityForResult(new Intent(context, LocalImageAlbumActivity.class), 5);//外部存储读写权限
        } else if (requestCode == 3451 && PermissionUtil.hasPermission(context, permissions)) {
            startActivityForResult(new Intent(context, LocalVideoListActivity.class), 2);
        } else if (requestCode == 3454 && PermissionUtil.hasPermission(context, permissions)) {
            startActivityForResult(new Intent(context, LocalMusicAndDocListActivity.class).putExtra("index", 4), 4);
        } else if (requestCode == 3453 && PermissionUtil.hasPermission(context, permissions)) {
            startActivityForResult(new Intent(context, LocalMusicAndDocListActivity.class).putExtra("index", 3), 3);
        } else if (requestCode == 3456 && !PermissionUtil.hasPermission(context, PermissionUtil.storagePermssion)
                && permissions.length > 0 && "android.permission.READ_CONTACTS".equals(permissions[0])) {
            rlPermissionMsg.setVisibility(View.VISIBLE);
            tvTipTitle.setText(R.string.save_permission_tips);
            tvTipMsg.setText(R.string.save_permission_tips1);
            requestPermissions(PermissionUtil.storagePermssion, 3456);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 2–5 come from the category screens opened above; only a RESULT_OK return reloads
        // the sizes.
        if ((requestCode == 5 || requestCode == 3 || requestCode == 2 || requestCode == 4) && resultCode == Activity.RESULT_OK) {
            initData();
        }
        // Code 8000 is the SD card tree picker from showOpenDocumentTree. A cancelled pick has no
        // data URI and is ignored.
        if (requestCode == 8000) {
            if (!TextUtils.isEmpty(StorageHelper.TFCARD)&&data !=null&&data.getData()!=null) {
                Uri treeUri = data.getData();
                // Saves the tree URI under the card path, the same key showOpenDocumentTree later
                // checks in SP.
                DocumentsUtils.saveTreeUri(getActivity(), StorageHelper.TFCARD, treeUri);
                // Keeps only the read and write grant bits from the returned flags, since
                // takePersistableUriPermission accepts only those.
                int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                getActivity().getContentResolver().takePersistableUriPermission(treeUri,takeFlags);
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
