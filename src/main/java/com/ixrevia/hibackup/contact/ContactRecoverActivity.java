/*
 * Lists contact backup files (.vcf) found on attached USB drives, grouped by backup folder, and
 * restores a chosen one by merging it into the device contacts or by replacing them. initData
 * scans each drive into listHashMap, and initView shows one group in the RecyclerView; the
 * cur_contact dialog switches groups through ContactRecoverAdapter.refresh. A restore runs on a
 * worker thread while the recovering overlay is shown, and isRecovering blocks leaving the screen.
 * With no backups the user can start a contact backup, and the EventBus backUpSuc message then
 * rebuilds the map and the list.
 */
package com.ixrevia.hibackup.contact;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.backup.BackUpUtil;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.data.ContactInfo;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.ixrevia.hibackup.utils.DialogUtil;
import com.ixrevia.hibackup.utils.SharedPreferencesUtil;
import com.ixrevia.hibackup.utils.StatusBarUtil;
import com.ixrevia.hibackup.utils.ToastUtil;
import com.ixrevia.hibackup.utils.ToolUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactRecoverActivity extends AppCompatActivity {
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.cur_contact)
    TextView curContact;
    @BindView(R.id.empty)
    TextView empty;
    @BindView(R.id.go_to_back_up)
    TextView goToBackUp;
    @BindView(R.id.recovering)
    FrameLayout recovering;
    @BindView(R.id.recovering_tv)
    TextView recoveringTv;

    /**
     * Maps a group label to its backup entries, newest first; the label is the backup folder name,
     * with the drive name in parentheses appended when more than one drive is present.
     */
    HashMap<String, List<ContactRecoverItemData>> listHashMap;
    ContactRecoverAdapter contactRecoverAdapter;
    /**
     * Bottom sheet for switching groups; it is built on the first tap of cur_contact and only
     * reshown afterwards, so its key list is the one read at that first build.
     */
    Dialog dialog;
    /**
     * Posted on EventBus when a restore thread finishes, whether it merged or replaced.
     */
    public static final String RecoverContact = "RECOVER_CONTACT";
    /**
     * True from the confirm tap until a restore ends; while set, the system back press and the
     * back arrow do nothing. It is written from both the worker thread and the UI thread.
     */
    private boolean isRecovering = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_recover);
        StatusBarUtil.setStatusBarColor(this, R.color.back_ground);
        ButterKnife.bind(this);
        // Registered before any backup can start, so the backUpSuc message reaches onMessage;
        // onDestroy unregisters.
        EventBus.getDefault().register(this);
        // initData must run first, because initView reads listHashMap to choose between the list
        // and the empty state.
        initData();
        initView();
    }

    /**
     * Rebuilds listHashMap from scratch by walking every drive in SAFHelper.usbList; drives whose
     * base folder can't be resolved are skipped, and only subfolders holding a non-empty contact
     * backup folder produce a group.
     */
    private void initData() {
        listHashMap = new HashMap<String, List<ContactRecoverItemData>>();
        for (int i = 0; i < SAFHelper.usbList.size(); i++) {
            DocumentFile baseDocumentFile = BackUpUtil.getBaseDocumentFile(this, i);
            if (baseDocumentFile == null) {
                continue;
            }
            DocumentFile[] files = baseDocumentFile.listFiles();
            for (int j = 0; j < files.length; j++) {
                if (files[j].isDirectory()) {
                    // Skips folders without a contact backup subfolder; the same lookup is
                    // repeated on the next line to list its files.
                    if (files[j].findFile(BackUpUtil.getPhoneBackUpFileRootPath(Constant.FileType.contact)) == null) {
                        continue;
                    }
                    DocumentFile[] backupFiles = files[j].findFile(BackUpUtil.getPhoneBackUpFileRootPath(Constant.FileType.contact)).listFiles();
                    if (backupFiles.length == 0) {
                        continue;
                    }
                    List<ContactRecoverItemData> list = new ArrayList<>();
                    // The reverse walk order has no effect on the result, because the list is
                    // sorted by modification time afterwards.
                    for (int n = backupFiles.length - 1; n >= 0; n--) {
                        ContactRecoverItemData data = new ContactRecoverItemData();
                        data.time = backupFiles[n].getName();
                        if (TextUtils.isEmpty(data.time)) continue;
                        // Keeps only names that contain both parentheses and end in vcf; any other
                        // file in the folder is ignored.
                        if (data.time.contains("(") && data.time.contains(")") && data.time.endsWith("vcf")) {
                            data.documentFile = backupFiles[n];
                            // The count is the text between the first '(' and the first ')', so a
                            // name like c(25)_x.vcf gives "25".
                            data.num = data.time.substring(data.time.indexOf("(") + 1, data.time.indexOf(")"));
                            list.add(data);
                        }
                    }
                    // Newest first: comparing o2 before o1 reverses the ascending order of
                    // lastModified.
                    Collections.sort(list, new Comparator<ContactRecoverItemData>() {
                        @Override
                        public int compare(ContactRecoverItemData o1, ContactRecoverItemData o2) {
                            return Long.compare(o2.documentFile.lastModified(), o1.documentFile.lastModified());
                        }
                    });
                    // With one drive the folder name alone is the key; with several, the drive
                    // name is appended, so the same folder on two drives gives two separate
                    // groups.
                    if(SAFHelper.usbList.size() == 1){
                        listHashMap.put(files[j].getName(),list);
                    } else{
                        listHashMap.put(files[j].getName() + "(" + SAFHelper.usbList.get(i).name + ")",list);
                    }
                }
            }
        }
    }

    private void initView() {
        // No groups at all: show the empty text and the backup shortcut, hide the group switcher,
        // and leave the adapter unset.
        if (listHashMap.isEmpty()) {
            curContact.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            goToBackUp.setVisibility(View.VISIBLE);
            return;
        }
        // Prefers the group named after this phone's backup root; that bare name matches the keys
        // built when exactly one drive is present.
        List<ContactRecoverItemData> list = listHashMap.get(BackUpUtil.getPhoneBackUpBaseRoot());
        if (list != null) {
            curContact.setText(String.format(getString(R.string.contact_of), BackUpUtil.getPhoneBackUpBaseRoot()));
        } else {
            // Otherwise falls back to whichever entry the HashMap iterator yields first, since
            // HashMap keeps no defined order.
            Iterator<Map.Entry<String, List<ContactRecoverItemData>>> iterator = listHashMap.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<String, List<ContactRecoverItemData>> next = iterator.next();
                list = next.getValue();
                if (list == null) {
                    return;
                }
                curContact.setText(String.format(getString(R.string.contact_of), next.getKey()));
            }
        }
        // Each recover tap opens a dialog with two exclusive choices, merge (preselected) and
        // replace, and the confirm button runs the chosen one on a new thread.
        contactRecoverAdapter = new ContactRecoverAdapter(this, list, new ContactRecoverAdapter.IOnRecoverClick() {
            @Override
            public void onRecoverClick(ContactRecoverItemData itemData) {
                final View view = LayoutInflater.from(ContactRecoverActivity.this).inflate(R.layout.contact_recover_dialog, null);
                LinearLayout merge = view.findViewById(R.id.type1);
                ImageView mergeIV = view.findViewById(R.id.merge);
                mergeIV.setSelected(true);
                LinearLayout cover = view.findViewById(R.id.type2);
                ImageView coverIV = view.findViewById(R.id.cover);
                TextView cancel = view.findViewById(R.id.cancel);
                TextView confirm = view.findViewById(R.id.confirm);
                // The two rows act as radio buttons by setting the selected state of both icons;
                // the worker thread later reads mergeIV.isSelected() to decide.
                merge.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mergeIV.setSelected(true);
                        coverIV.setSelected(false);
                    }
                });
                cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mergeIV.setSelected(false);
                        coverIV.setSelected(true);
                    }
                });
                // This local dialog shadows the field of the same name, so the group switch dialog
                // is left untouched.
                Dialog dialog = DialogUtil.showDialog(ContactRecoverActivity.this, view);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The overlay and the flag are set on the UI thread before the worker
                        // starts, so back presses are blocked for the whole restore.
                        dialog.dismiss();
                        isRecovering = true;
                        recovering.setVisibility(View.VISIBLE);
                        recoveringTv.setText(R.string.recovering);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (mergeIV.isSelected()) {
                                    merge(itemData.documentFile);
                                } else {
                                    cover(itemData.documentFile);
                                }
                                // Sent after merge or cover returns, including when they caught a
                                // failure; this class's onMessage acts only on backUpSuc, so it
                                // does nothing here.
                                EventBus.getDefault().post(RecoverContact);
                            }
                        }).start();
                    }
                });
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(contactRecoverAdapter);
    }

    /**
     * R.id.recovering has no case below, but because a click listener is bound to it the overlay
     * is clickable and takes the taps meant for the views beneath it.
     */
    @OnClick({R.id.back, R.id.cur_contact, R.id.go_to_back_up, R.id.recovering})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                if (!isRecovering) {
                    finish();
                }
                break;
            case R.id.cur_contact: {
                if (dialog == null) {
                    View switchV = LayoutInflater.from(this).inflate(R.layout.switch_contact_dialog, null);
                    dialog = DialogUtil.showBottomDialog(this, switchV);
                    RecyclerView switchRecyclerView = switchV.findViewById(R.id.recyclerView);
                    switchRecyclerView.setLayoutManager(new LinearLayoutManager(this));
                    // The keys are copied once, in the HashMap's iteration order.
                    String[] keys = new String[listHashMap.keySet().size()];
                    listHashMap.keySet().toArray(keys);
                    SwitchDialogAdapter switchDialogAdapter = new SwitchDialogAdapter(this, keys, new SwitchDialogAdapter.IOnClick() {
                        @Override
                        public void OnClick(String key) {
                            // Picking a key swaps both the adapter's list and the header text to
                            // that group.
                            contactRecoverAdapter.refresh(listHashMap.get(key));
                            curContact.setText(String.format(getString(R.string.contact_of), key));
                            dialog.dismiss();
                        }
                    });
                    switchRecyclerView.setAdapter(switchDialogAdapter);
                    TextView cancel = switchV.findViewById(R.id.cancel);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    dialog.show();
                }
            }
            break;
            case R.id.go_to_back_up:
                if (ToolUtils.isFastDoubleClick()) {
                    return;
                }
                if (SAFHelper.usbList.size() == 0) {
                    ToastUtil.showShortToast(R.string.insert_usb);
                    return;
                }
                // Starts a contact backup as soon as any drive already has granted folder access
                // (a rootUri); only one backup is started, however many drives qualify.
                for (int i = 0; i < SAFHelper.usbList.size(); i++) {
                    if (SAFHelper.usbList.get(i).rootUri != null) {
                        List<Constant.FileType> list = new ArrayList<>();
                        list.add(Constant.FileType.contact);
                        BackUpUtil.startBackUp(this, list);
                        return;
                    }
                }
                // No drive has access yet, so folder access is requested for the first drive; the
                // result arrives in onActivityResult with the same request code.
                SAFHelper.requestPermission(ContactRecoverActivity.this, SAFHelper.usbList.get(0).name, SAFHelper.usbList.get(0).path, 888);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or any other request code does nothing.
        if (requestCode == 888 && resultCode == RESULT_OK) {
            SAFHelper.savePermission(this, data);
            for (int j = 0; j < SAFHelper.usbList.size(); j++) {
                // Matches the granted tree URI to a drive by checking that its string contains the
                // drive name, then stores the root, refreshes the drive's used size and saves the
                // URI under the drive name.
                if (data.getDataString().contains(SAFHelper.usbList.get(j).name)) {
                    SAFHelper.usbList.get(j).rootUri = DocumentFile.fromTreeUri(this, data.getData());
                    SAFHelper.initUsedSize(SAFHelper.usbList.get(j));
                    SharedPreferencesUtil.setParam(this, SAFHelper.usbList.get(j).name, data.getData().toString());
                }
            }
            // The backup starts even when no drive name matched the returned URI.
            List<Constant.FileType> list = new ArrayList<>();
            list.add(Constant.FileType.contact);
            BackUpUtil.startBackUp(this, list);
        }
    }

    @Override
    public void onBackPressed() {
        if (!isRecovering) {
            super.onBackPressed();
        }
    }

    /**
     * Runs on the worker thread; the merge callback's two counts are shown through the
     * recovering_contact string via runOnUiThread, because views may only be changed on the UI
     * thread.
     */
    private void merge(DocumentFile file) {
        try {
            isRecovering = true;
            BackUpUtil.mergeContact(file, new BackUpUtil.IMergeCallBack() {
                @Override
                public void onMerge(int suc, int prepare) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            recoveringTv.setText(String.format(getString(R.string.recovering_contact), suc, prepare));
                        }
                    });
                }
            });
            // Reached only after mergeContact returns without throwing; the success dialog and
            // clearing isRecovering both happen on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recovering.setVisibility(View.GONE);
                    DialogUtil.showOneButtonDialog(ContactRecoverActivity.this, getString(R.string.recover_contact_suc), null, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogUtil.dialog.dismiss();
                        }
                    });
                    isRecovering = false;
                }
            });
        } catch (Exception e) {
            // On failure the overlay is hidden and a toast shown, while isRecovering is cleared
            // directly on the worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showCenterToast(R.string.recover_failed);
                    recovering.setVisibility(View.GONE);
                }
            });
            e.printStackTrace();
            isRecovering = false;
        }
    }

    /**
     * Replaces the device contacts with the backup: the file is read completely before
     * deleteContact runs, so a read failure throws before anything is deleted.
     */
    private void cover(DocumentFile file) {
        try {
            isRecovering = true;
            List<ContactInfo> contacts = BackUpUtil.restoreContacts(HSApplication.getContext(), file);
            BackUpUtil.deleteContact(HSApplication.getContext());
            // An exception while adding, after the delete, also goes to the failure toast.
            for (int i = 0; i < contacts.size(); i++) {
                BackUpUtil.addContacts(HSApplication.getContext(), contacts.get(i));
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recovering.setVisibility(View.GONE);
                    DialogUtil.showOneButtonDialog(ContactRecoverActivity.this, getString(R.string.recover_contact_suc), null, getString(R.string.confirm), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            DialogUtil.dialog.dismiss();
                        }
                    });
                    isRecovering = false;
                }
            });
        } catch (Exception e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.showCenterToast(R.string.recover_failed);
                    recovering.setVisibility(View.GONE);
                }
            });
            e.printStackTrace();
            isRecovering = false;
        }
    }

    /**
     * Delivered on the main thread; after a successful backup the empty-state views are switched
     * back and the map and list are rebuilt from the drives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(String message) {
        if (BackUpUtil.backUpSuc.equals(message)) {
            curContact.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            goToBackUp.setVisibility(View.GONE);
            // initView creates a new adapter, which replaces the one from the earlier pass.
            initData();
            initView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so the bus stops delivering events to this
        // destroyed activity.
        EventBus.getDefault().unregister(this);
    }
}
