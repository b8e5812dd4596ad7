/*
 * Lists the device's local image albums in a three-column grid and starts a full image backup to
 * USB storage. The album list is reloaded by the shared LocalDataHelper every time the screen
 * resumes, with a loading overlay shown until its callback delivers the buckets. Tapping an album
 * stores that bucket in the static albumBucket field before opening LocalImageListActivity, which
 * reads it from there. The backup button needs a USB entry that already has a tree URI; otherwise
 * it asks for storage access with request code 888, and onActivityResult stores the granted root
 * and then starts the backup.
 */
package com.ixrevia.hibackup.localfile.localImage;

import static com.ixrevia.hibackup.saf.SAFHelper.usbList;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.activity.BaseActivity;
import com.ixrevia.hibackup.backup.BackUpUtil;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.data.PhotoUpImageBucket;
import com.ixrevia.hibackup.localfile.LocalDataHelper;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.ixrevia.hibackup.utils.SharedPreferencesUtil;
import com.ixrevia.hibackup.utils.ToastUtil;
import com.ixrevia.hibackup.utils.ToolUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地图片相册列表
 */
public class LocalImageAlbumActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private LocalIAVAlbumAdapter albumAdapter;
    /**
     * Handoff to LocalImageListActivity: assigned just before that screen is started, read in its
     * initData and set back to null in its onDestroy.
     */
    public static PhotoUpImageBucket albumBucket;

    private LinearLayout llBottom;
    private LinearLayout llNodata;
    private Button backup;
    private RelativeLayout loadLayout;
    private LottieAnimationView loadImg;
    private TextView backupTime;

    /**
     * Only builds the views here; the album data is loaded in onResume so the grid is refreshed
     * each time the user comes back.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_album);
        initBaseActivity();
        setCenterTitle(getString(R.string.local_image));
        initView();
    }

    private void initView() {
        recyclerView = findViewById(R.id.rv_album);
        llBottom = findViewById(R.id.ll_bottom);
        llNodata = findViewById(R.id.ll_no_data);
        backup = findViewById(R.id.btn_all_backup);
        loadLayout = findViewById(R.id.rl_loading);
        loadImg = findViewById(R.id.loading_img);
        backupTime = findViewById(R.id.tv_backup_time);

        backup.setText(getString(R.string.backup_all_image));
        backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores rapid repeat taps. If there is no USB entry, it shows a toast and stops.
                if (!ToolUtils.isFastDoubleClick()) {
                    if (usbList.size() == 0) {
                        ToastUtil.showShortToast(R.string.insert_usb);
                        return;
                    }

                    // Backup starts once, for the first entry that already has a rootUri, whatever
                    // the number of drives.
                    for (int i = 0; i < usbList.size(); i++) {
                        if (usbList.get(i).rootUri != null) {
                            List<Constant.FileType> type = new ArrayList<>();
                            type.add(Constant.FileType.image);
                            BackUpUtil.startBackUp(LocalImageAlbumActivity.this, type);
                            return;
                        }
                    }
                    // Reached only when no entry has a rootUri. usbList is known to be non-empty
                    // here, so index 0 is valid. The result returns through onActivityResult with
                    // the same code, 888.
                    SAFHelper.requestPermission(LocalImageAlbumActivity.this, usbList.get(0).name, usbList.get(0).path, 888);
                }
            }
        });
        BackUpUtil.BackUpMsg backUpMsg = BackUpUtil.getLastBackUpTime(this, Constant.FileType.image);
        // A time greater than zero means a backup was recorded; otherwise the label is hidden.
        if (backUpMsg.lastBackUpTime > 0) {
            backupTime.setVisibility(View.VISIBLE);
            backupTime.setText(String.format(getString(R.string.last_backup_time), ToolUtils.formatTime(backUpMsg.lastBackUpTime, "yyyy-MM-dd HH:mm")));
        } else {
            backupTime.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on every resume. It re-initialises the shared helper singleton with no bucket list in
     * IMAGE_BUCKET mode, and must set the callback before executing the task.
     */
    private void initData() {
        LocalDataHelper dataHelper = LocalDataHelper.getHelper();
        dataHelper.init(this, null, LocalDataHelper.DataType.IMAGE_BUCKET);
        showLoading();
        dataHelper.setGetAlbumList(list -> {
            hideLoading();
            if (list.isEmpty()) {
                llNodata.setVisibility(View.VISIBLE);
                llBottom.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                return;
            }
            llNodata.setVisibility(View.GONE);
            // The bottom bar, which holds the backup button, appears only while at least one USB
            // entry exists.
            llBottom.setVisibility(usbList.isEmpty() ? View.GONE : View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            // The adapter is created on the first load only. Later loads just swap in the new
            // list.
            if (albumAdapter == null) {
                albumAdapter = new LocalIAVAlbumAdapter(list);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.setAdapter(albumAdapter);
                albumAdapter.setOnItemClickListener((adapter, view, position) -> {
                    Intent toAlbum = new Intent(this, LocalImageListActivity.class);
                    // Must be assigned before startActivity because the list screen reads it
                    // during its own onCreate.
                    albumBucket = list.get(position);
                    startActivity(toAlbum);
                });
            } else {
                albumAdapter.setList(list);
            }
        });

        // Runs the load on the shared thread-pool executor, so it does not wait behind other
        // AsyncTasks.
        dataHelper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
    }

    private void showLoading() {
        loadLayout.setVisibility(View.VISIBLE);
        loadImg.playAnimation();
    }

    private void hideLoading() {
        loadImg.cancelAnimation();
        loadLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public void onTopBarClickLeft() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Handles the grant for request 888. The permission is saved, and every USB entry whose name
     * appears in the returned URI string gets its DocumentFile root and used size, and the URI is
     * stored in preferences under its name. The image backup then starts even if no name matched.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 888 && resultCode == RESULT_OK) {
            SAFHelper.savePermission(this, intent);
            for (int i = 0; i < usbList.size(); i++) {
                if (intent.getDataString().contains(usbList.get(i).name)) {
                    usbList.get(i).rootUri = DocumentFile.fromTreeUri(this, intent.getData());
                    SAFHelper.initUsedSize(usbList.get(i));
                    SharedPreferencesUtil.setParam(this, usbList.get(i).name, intent.getData().toString());
                }
            }
            List<Constant.FileType> type = new ArrayList<>();
            type.add(Constant.FileType.image);
            BackUpUtil.startBackUp(this, type);
        }
    }
}
