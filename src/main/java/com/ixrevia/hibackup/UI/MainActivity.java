/*
 * Hosts a home page and a USB file page as two fragments sharing one container, switched by hiding
 * one and showing or adding the other, plus a side drawer for cache size, cache clearing,
 * feedback, about and privacy. USB attach and detach broadcasts rebuild SAFHelper.usbList from the
 * storage volumes, attaching each volume's saved document-tree URI when that permission is still
 * held. If the volume count does not yet match, it retries on a two-second delay, at most five
 * times. Opening the USB tab first checks tree access for the first volume; a grant arrives in
 * onActivityResult under request code 888, is stored and then opens the tab. EventBus string
 * messages and the static curMode drive refreshes and the view-only restrictions, with the
 * receiver and EventBus registered in onCreate and released in onDestroy.
 */
package com.ixrevia.hibackup.UI;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.HandlerCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.material.navigation.NavigationView;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.activity.AboutUsActivity;
import com.ixrevia.hibackup.activity.FeedbackActivity;
import com.ixrevia.hibackup.activity.HSPrivacySettingActivity;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.backup.BackUpUtil;
import com.ixrevia.hibackup.contact.ContactRecoverActivity;
import com.ixrevia.hibackup.logger.XLog;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.ixrevia.hibackup.saf.SAFOpBoard;
import com.ixrevia.hibackup.saf.TransDialogUtil;
import com.ixrevia.hibackup.saf.UsbFileFragment;
import com.ixrevia.hibackup.utils.DialogUtil;
import com.ixrevia.hibackup.utils.SharedPreferencesUtil;
import com.ixrevia.hibackup.utils.StatusBarUtil;
import com.ixrevia.hibackup.utils.ToastUtil;
import com.ixrevia.hibackup.utils.ToolUtils;
import com.ixrevia.hibackup.utils.UtilKt;
import com.ixrevia.hibackup.view.CustomDialog;
import com.ixrevia.hibackup.view.IBackPress;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主页面,支持导航栏
 */

public class MainActivity extends AppCompatActivity implements View.OnClickListener {


    //初始化页面
    private MainFragment mainFragment;
    //USB相关页面
    private UsbFileFragment usbFileFragment;
    //获取当前展示的fragment
    private Fragment curFragment;

    //左侧导航栏展示和隐藏
    public DrawerLayout mDrawerLayout;
    //指示栏
    public LinearLayout llIndicator;
    //首页、USB TAB
    private TextView tvHome, tvUsb;

    //清空缓存，关于，反馈
    private RelativeLayout mClearCache, mFeedback, mAbout;
    //缓存显示大小
    private TextView tvCache;

    public final static String TAG = "MainActivity";
    public static final int ID_HOME = 0;
    public static final int ID_USB = 1;
    public static final int ID_MENU = 2;
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread creating the
     * activity. It carries the OTG tip, the refreshUSB retries and the USB-tab tap timing, which
     * onDestroy clears together.
     */
    private Handler handler = new Handler();
    private Runnable dialogRunnable;
    /**
     * Set by onResume and onPause; dialogRunnable checks it so the delayed OTG tip is not shown
     * while another screen is on top.
     */
    private boolean isFront = true;
    /**
     * Number of USB-tab taps inside the current 300 ms window; reset to 0 by the first delayed tap
     * callback that runs.
     */
    int clickNum = 0;

    /**
     * ViewMode turns the USB tab and privacy entry into prompts for the protocol and shows the
     * view-mode banner.
     */
    public enum Mode {
        Normal, ViewMode
    }

    /**
     * Static, so it is shared by every instance; each onCreate overwrites it from the "mode"
     * extra, falling back to Normal when the extra is absent.
     */
    public static Mode curMode = Mode.Normal;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtil.setStatusBarColor(this, R.color.back_ground);
        if (getIntent().getSerializableExtra("mode") != null) {
            curMode = (Mode) getIntent().getSerializableExtra("mode");
        } else {
            curMode = Mode.Normal;
        }
        // Built on every create but only posted in Normal mode. The first listener stores
        // NEED_SHOW_OTG_DIALOG as false, so later launches skip scheduling the tip.
        dialogRunnable = () -> {
            if (isFront) {
                try {
                    DialogUtil.AlertTypeDialog(MainActivity.this,
                            CustomDialog.DialogType.NORMAL, "", getString(R.string.otg_tips), R.string.no_remind, R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    SharedPreferencesUtil.setParam(MainActivity.this, "NEED_SHOW_OTG_DIALOG", false);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The preference defaults to true. The tip is posted before readDeviceList runs, so that
        // call can remove it at once when a USB device is already attached; the tip then appears
        // only when nothing is plugged in.
        if (curMode == Mode.Normal && (boolean) SharedPreferencesUtil.getParam(this, "NEED_SHOW_OTG_DIALOG", true)) {
            handler.postDelayed(dialogRunnable, 2000);
        }

        XLog.i(TAG, "onCreate");

        readDeviceList();

        // Must stay paired with the unregister in onDestroy; both subscriber methods below receive
        // every posted String.
        EventBus.getDefault().register(this);

        IntentFilter usbDeviceStateFilter = new IntentFilter();
        usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbDeviceStateFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // This action is only logged by the receiver.
        usbDeviceStateFilter.addAction("android.hardware.usb.action.USB_STATE");
        MainActivity.this.registerReceiver(usbReceiver, usbDeviceStateFilter);


        // Must run before switchTabSelection, which uses tvHome and tvUsb set here.
        initView();
        // After a recreate the fragment manager brings the tab pages back; they are taken up again,
        // so no second copy is added and the USB page is hidden by the switch below.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainFragment) {
                mainFragment = (MainFragment) fragment;
            } else if (fragment instanceof UsbFileFragment) {
                usbFileFragment = (UsbFileFragment) fragment;
                curFragment = usbFileFragment;
            }
        }
        // When a USB page was restored, curFragment points at it, so this call hides it and shows
        // the home page.
        switchTabSelection(ID_HOME);
    }

    private void initView() {
        llIndicator = findViewById(R.id.ll_indicator);
        tvHome = this.findViewById(R.id.index_main);
        tvUsb = this.findViewById(R.id.index_usb);

        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView mNavigationView = findViewById(R.id.navigation);
        // The drawer's clickable rows live in this inflated header, so they are looked up on it
        // and not on the activity.
        View viewMenu = mNavigationView.inflateHeaderView(R.layout.fragment_left_menu);
        mClearCache = viewMenu.findViewById(R.id.clear_cache);
        tvCache = viewMenu.findViewById(R.id.tv_cache);
        mFeedback = viewMenu.findViewById(R.id.feedback);
        mAbout = viewMenu.findViewById(R.id.about_us);
        View mPrivacy = viewMenu.findViewById(R.id.privacy);
        mPrivacy.setOnClickListener(this);
        tvHome.setOnClickListener(this);
        mClearCache.setOnClickListener(this);
        mFeedback.setOnClickListener(this);
        mAbout.setOnClickListener(this);
        tvUsb.setOnClickListener(this);
        llIndicator.setVisibility(View.VISIBLE);

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                // Recomputed each time the drawer opens; a result of exactly "0.0B" hides the
                // label instead of showing zero.
                String curCacheSize = ToolUtils.getCacheSize(MainActivity.this, Glide.getPhotoCacheDir(MainActivity.this));
                if ("0.0B".equals(curCacheSize)) {
                    tvCache.setVisibility(View.GONE);
                } else {
                    tvCache.setVisibility(View.VISIBLE);
                    tvCache.setText(curCacheSize);
                }

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        // In view mode the banner's button opens the protocol; otherwise the banner stays hidden.
        if (curMode == Mode.ViewMode) {
            findViewById(R.id.viewMode).setVisibility(View.VISIBLE);
            findViewById(R.id.agree_permission).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UtilKt.showProtocol(MainActivity.this);
                }
            });
        } else {
            findViewById(R.id.viewMode).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.index_main:
                switchTabSelection(ID_HOME);
                break;
            case R.id.clear_cache:
                // Cache is cleared only after confirmation, and the size label is hidden right
                // away; the drawer listener shows it again on a later open if a size remains.
                DialogUtil.confirmMessage(MainActivity.this, 0, getString(R.string.ensure_clear_cahe), (dialog, which) -> {
                    ToolUtils.clearImageAllCache(MainActivity.this);
                    ToastUtil.showShortToast(getString(R.string.clear_cache_success));
                    dialog.dismiss();
                    tvCache.setVisibility(View.GONE);
                });
                break;
            case R.id.feedback:
                startActivity(new Intent(MainActivity.this, FeedbackActivity.class));
                break;
            case R.id.about_us:
                startActivity(new Intent(MainActivity.this, AboutUsActivity.class));
                break;
            case R.id.index_usb:
                if (curMode == Mode.ViewMode) {
                    UtilKt.showProtocol(MainActivity.this);
                    return;
                }
                // Each tap adds one and posts a callback tagged with tvUsb, 300 ms later. Example:
                // two taps 100 ms apart leave clickNum at 2 when the first callback runs, so the
                // page reloads, the second callback is removed and the count returns to 0. Three
                // quick taps give 3, matching neither branch, so the count is only reset.
                clickNum++;
                // 单击切换到USB页面，双击刷新USB页面
                HandlerCompat.postDelayed(handler, () -> {
                    if (clickNum == 1) {
                        //先检查是否有SDCard的权限,如果没有则请求权限
                        boolean isPermissionValid = checkOnePartitionPermission(this);
                        if (isPermissionValid) {//如果有权限,则直接跳入usb页面
                            switchTabSelection(ID_USB);
                        }
                    } else if (clickNum == 2) {
                        if (usbFileFragment != null) {
                            usbFileFragment.getViewModel().load();
                        }
                    }
                    // This drops only the extra tap callbacks, which are posted with the tvUsb token.
                    handler.removeCallbacksAndMessages(tvUsb);
                    clickNum = 0;
                }, tvUsb, 300);

                break;
            case R.id.privacy:
                if (curMode == Mode.ViewMode) {
                    UtilKt.showProtocol(MainActivity.this);
                    return;
                }
                startActivity(new Intent(MainActivity.this, HSPrivacySettingActivity.class));
                break;
            default:
                break;
        }
    }


    /**
     * Hides whatever page is current, then shows the target if it is already added or adds it
     * otherwise, and marks the matching tab as selected. An index other than ID_HOME or ID_USB
     * commits nothing. commitAllowingStateLoss lets this run from broadcasts and results after the
     * state is saved, where commit would throw.
     */
    public void switchTabSelection(int index) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        //隐藏当前fragment
        if (curFragment != null) {
            transaction.hide(curFragment);
        }

        switch (index) {
            case ID_HOME:
                if (mainFragment == null) {
                    mainFragment = new MainFragment();
                    //将mainFragment对象添加到Ui中，初始化mainFragment
                    transaction.add(R.id.container, mainFragment);
                } else if (mainFragment.isAdded()) {//如果mainFragment在ui中，显示出来
                    transaction.show(mainFragment);
                } else {//如果mainFragment不在ui中
                    transaction.add(R.id.container, mainFragment);
                }
                curFragment = mainFragment;
                transaction.commitAllowingStateLoss();
                tvHome.setSelected(true);
                tvUsb.setSelected(false);
                break;
            case ID_USB:
                if (usbFileFragment == null) {
                    //实例化fragment
                    usbFileFragment = new UsbFileFragment();
                    transaction.add(R.id.container, usbFileFragment);
                } else if (usbFileFragment.isAdded()) {
                    transaction.show(usbFileFragment);
                } else {
                    transaction.add(R.id.container, usbFileFragment);
                }

                curFragment = usbFileFragment;
                transaction.commitAllowingStateLoss();
                tvHome.setSelected(false);
                tvUsb.setSelected(true);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        boolean isEventUsed = false;//是否将返回事件执行完成
        // The visible page gets the back press first; only when it reports the event unused does
        // the exit logic run.
        if (curFragment instanceof IBackPress) {//判断当前fragment是否实现IBackPress
            isEventUsed = ((IBackPress) curFragment).onBackPress();
        }
        if (!isEventUsed) {//如果返回事件未被fragment使用
            quit();
        }
    }

    /**
     * Starts at 0, so the first back press always shows the exit hint.
     */
    private long mExitTime = 0l;

    /**
     * Two back presses within 2000 ms exit. Example: a press at time t shows the toast and stores
     * t; a press at t+1500 gives a gap of 1500, which is not over 2000, so it finishes and ends
     * the process. A press at t+2500 shows the toast again and restarts the window.
     */
    private void quit() {
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            Toast.makeText(this, getString(R.string.exit_app_tip), Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            finish();
            System.exit(0);
        }
    }

    public void readDeviceList() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> mDevices = usbManager.getDeviceList();
        if (mDevices == null) {
            XLog.i(TAG, "mDevices = null");
        } else {
            XLog.i(TAG, "mDevices.size : " + mDevices.size());
        }
        // With devices present, the storage volume list replaces SAFHelper.usbList. If the volume
        // count differs from SAFHelper.getUsbVolumeCount(), or no volume is mounted yet, a delayed retry
        // is scheduled.
        if (mDevices != null && mDevices.size() > 0) {
            // An attached device means the OTG tip is no longer needed.
            handler.removeCallbacks(dialogRunnable);
            ArrayList<SAFHelper.USBState> curUsbList = SAFHelper.queryWithStorageManager(this);

            XLog.i(TAG, "curUsbList.size : " + curUsbList.size());

            if (curUsbList.size() > 0) {
                if (curUsbList.size() != SAFHelper.getUsbVolumeCount()) {
                    // A count mismatch schedules a retry but does not stop this pass; the list is
                    // still rebuilt from the volumes found now.
                    refreshUSB();
                }
                //读取有权限
                for (int i = 0; i < curUsbList.size(); i++) {
                    // The preference key is the volume name and the value is the tree URI string
                    // that onActivityResult saved for it.
                    String rootUri = (String) SharedPreferencesUtil.getParam(this, curUsbList.get(i).name, "");
                    if (!TextUtils.isEmpty(rootUri)) {
                        // A stored URI is used only while the grant is still held; otherwise
                        // rootUri stays null and checkOnePartitionPermission will ask again.
                        boolean hasPermission = SAFHelper.queryHasPermission(this, Uri.parse(rootUri));
                        if (hasPermission) {//如果是有 权限的磁盘,那么直接是赋值 rootUri(Document Tree URI)
                            curUsbList.get(i).rootUri = DocumentFile.fromTreeUri(this, Uri.parse(rootUri));
                        }
                    }
                }
                // Replaces the shared list, so volumes that are gone disappear and their rootUri
                // values are dropped with them.
                SAFHelper.usbList = curUsbList;

                for (SAFHelper.USBState usb : SAFHelper.usbList) {
                    SAFHelper.initUsedSize(usb);
                }
            } else {
                refreshUSB();
            }
        } else {
            // With no device, the list is emptied and the retry counter resets, so the next attach
            // gets five fresh retries.
            SAFHelper.usbList.clear();
            count = 0;
        }
    }

    /**
     * Retries used by refreshUSB since the last time no device was present.
     */
    int count = 0;

    /**
     * Each call adds one; the sixth call returns without scheduling. A scheduled retry calls
     * readDeviceList, which may call this again, so there are up to five chained retries two
     * seconds apart. When the list size then matches the volume count, both pages reload;
     * otherwise only the home page's space figures refresh.
     */
    private void refreshUSB() {
        count++;
        if (count > 5) return;
        handler.postDelayed(() -> {
            XLog.i(TAG, "refreshUSB  count : " + count);
            readDeviceList();
            if (SAFHelper.usbList.size() > 0) {
                if (SAFHelper.usbList.size() == SAFHelper.getUsbVolumeCount()) {
                    refreshPageData();
                } else {
                    if (mainFragment != null)
                        mainFragment.getSpace();
                }
            }
        }, 2000);
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    XLog.d(TAG, "onReceive: " + intent);
                    String action = intent.getAction();
                    if (action == null) return;
                    XLog.d(TAG, "onReceive: " + action);
                    switch (action) {
                        // Rebuilds the list, reloads both pages and returns to the home tab.
                        case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                            XLog.i(TAG, "USB设备插入");
                            readDeviceList();
                            refreshPageData();
                            switchTabSelection(ID_HOME);
                            break;
                        // If this activity is on top, it resets in place; if another screen is on
                        // top, a new MainActivity replaces the whole task. That intent carries no
                        // "mode" extra, so the new instance's onCreate sets curMode to Normal.
                        case UsbManager.ACTION_USB_DEVICE_DETACHED:
                            Activity activity = HSApplication.getInstance().lifeCycle.getTopActivity();
                            XLog.i(TAG, "USB设备卸载");
                            if (activity != null) {
                                if (activity instanceof MainActivity) {
                                    goToHome();
                                } else {
                                    Intent mainActivity = new Intent(activity, MainActivity.class);
                                    mainActivity.putExtra("usb_detach", true);
                                    mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mainActivity);
                                }
                            }
                            // A transfer dialog still open is dismissed and its operation
                            // cancelled, since its device is gone.
                            if (TransDialogUtil.INSTANCE.getDialog() != null) {
                                TransDialogUtil.INSTANCE.getDialog().dismiss();
                                SAFOpBoard.INSTANCE.cancel();
                                ToastUtil.showShortToast(R.string.no_available_usb);
                            }
                            break;
                        case "android.hardware.usb.action.USB_STATE":
                            XLog.i(TAG, "USB_STATE");
                    }
                }
            }

    ;

    /**
     * Switches to home first, which hides the USB page, then removes it in a second transaction
     * and drops the reference, so the next USB tab opens a newly created page.
     */
    public void goToHome() {
        XLog.i(TAG, "goToHome ");
        readDeviceList();
        refreshPageData();
        switchTabSelection(ID_HOME);
        llIndicator.setVisibility(View.VISIBLE);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (usbFileFragment != null && usbFileFragment.isAdded()) {
            transaction.remove(usbFileFragment);
            transaction.commitAllowingStateLoss();
            usbFileFragment = null;

        }
    }

    /**
     * Each page is refreshed only if it exists; calling this before any page exists does nothing.
     */
    private void refreshPageData() {
        if (mainFragment != null) {
            mainFragment.getSpace();
        }
        if (usbFileFragment != null) {
            usbFileFragment.getViewModel().load();
        }
    }


    /**
     * Only the first volume is checked. The result is true when the list is empty or that volume
     * already has a rootUri. Otherwise the result is false and a request with code 888 is started:
     * directly with the volume path below Android Q, and behind an explanatory dialog from Q on.
     */
    public static boolean checkOnePartitionPermission(Activity activity) {
        boolean isValid = true;

        if (SAFHelper.usbList.isEmpty())
            return isValid;

        if (SAFHelper.usbList.get(0).rootUri == null) {

            isValid = false;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String showPath = SAFHelper.usbList.get(0).path;
                SAFHelper.requestPermission(activity, SAFHelper.usbList.get(0).name, showPath, 888);
            } else {//Android Q及以上先弹框提示,再请求权限
                DialogUtil.confirmMessage(activity, R.string.usb_permission, R.string.usb_tip, activity.getString(R.string.go_permission), (dialog, which) -> {
                    SAFHelper.requestPermission(activity, SAFHelper.usbList.get(0).name, 888);
                    dialog.dismiss();
                });
            }
        }

        return isValid;
    }


    @Override
    protected void onResume() {
        super.onResume();
        XLog.d(TAG, "onResume ");
        isFront = true;
        // From Android R in Normal mode, missing all-files access with no storage permission only
        // sets the static flag and logs once; the flag stops this from repeating on later resumes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && curMode == Mode.Normal) {
            if (!Environment.isExternalStorageManager()) {
                if (!HSApplication.showStoragePermissionDialog && !ToolUtils.hasStoragePermission(this, 0)) {
                    HSApplication.showStoragePermissionDialog = true;
                    XLog.e("android 11 首页无存储访问权限");
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        isFront = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMainThread(String msg) {
        switch (msg) {
            case "REFRESH_USED_SIZE":
                mainFragment.getSpace();
                break;
            case BackUpUtil.backUpSuc:
                readDeviceList();
                mainFragment.getSpace();
                break;
            case ContactRecoverActivity.RecoverContact:
                mainFragment.refreshContactCount();
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A granted tree is saved, then matched to each volume whose name appears in the returned
        // URI string. That volume gets its rootUri, its used size and a stored URI under its name,
        // which readDeviceList reads back on later scans. The USB tab then opens.
        if (requestCode == 888) {
            if (resultCode == Activity.RESULT_OK) {
                SAFHelper.savePermission(this, data);
                for (int i = 0; i < SAFHelper.usbList.size(); i++) {
                    if (data.getDataString().contains(SAFHelper.usbList.get(i).name)) {
                        SAFHelper.usbList.get(i).rootUri = DocumentFile.fromTreeUri(this, data.getData());
                        SAFHelper.initUsedSize(SAFHelper.usbList.get(i));
                        SharedPreferencesUtil.setParam(this, SAFHelper.usbList.get(i).name, data.getData().toString());
                    }
                }
                switchTabSelection(ID_USB);
            }
        }
        // Result code 66 only asks the home page to recount its document total size.
        if (requestCode == 66) {
            if (mainFragment != null)
                mainFragment.getDocTotalSize();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainActivity.this.unregisterReceiver(usbReceiver);
        EventBus.getDefault().unregister(this);
        // The OTG tip, refreshUSB retries and tap callbacks still pending are dropped with the activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Both this method and onMainThread receive every String posted on EventBus; each one ignores
     * messages it does not handle.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(String msg) {
        switch (msg) {
            case BackUpUtil.switchTAB:
                switchTabSelection(ID_USB);
                break;
        }
    }

}
