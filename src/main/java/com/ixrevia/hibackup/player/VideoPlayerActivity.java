/*
 * Plays one video at a time from a list copied out of HSApplication.fileItems, starting at the
 * intent's "index". The activity is the view side of PlayerManager: it receives prepared,
 * completed and error callbacks and shows or hides the overlays, the pause button and the gesture
 * layouts. A MyHandler message loop refreshes the seek bar and hides the overlays after a delay.
 * Copy and move go through SAFOpBoard and a path-choosing TransActivity, and delete removes the
 * file and moves on. Lifecycle and system listeners (wake lock, audio focus, calls, screen off)
 * pause or restore playback.
 */
package com.ixrevia.hibackup.player;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.data.USBFileItem;
import com.ixrevia.hibackup.feedback.FeedbackPictureManager;
import com.ixrevia.hibackup.localfile.TransActivity;
import com.ixrevia.hibackup.saf.From;
import com.ixrevia.hibackup.saf.Op;
import com.ixrevia.hibackup.saf.SAFOpBoard;
import com.ixrevia.hibackup.saf.TransDialogUtil;
import com.ixrevia.hibackup.utils.DialogUtil;
import com.ixrevia.hibackup.utils.DocumentsUtils;
import com.ixrevia.hibackup.utils.FileUtil;
import com.ixrevia.hibackup.utils.ToastUtil;
import com.ixrevia.hibackup.utils.ToolUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class VideoPlayerActivity extends AppCompatActivity implements PlayerContract.IPlayerView, FeedbackPictureManager.OnScreenShotListener {
    /**
     * Each REFRESH_POSITION handling reposts itself after 500 ms, so one queued message keeps the
     * refresh loop alive until it is removed. HIDDEN_OVERLAY hides both overlay bars and is always
     * posted with the AUTO_HIDDEN_TIME delay of 5000 ms.
     */
    private final static int REFRESH_POSITION = 0x01;
    private final static int HIDDEN_OVERLAY = 0x0A;
    private final static int AUTO_HIDDEN_TIME = 5*1000;

    /**
     * Request codes given to startActivityForResult in onBottomClick and matched again in
     * onActivityResult to tell a move result from a copy result.
     */
    private final static int move = 0x6F;
    private final static int copy = 0xDE;

    @BindView(R.id.video_view)
    VideoView videoView;//视频
    @BindView(R.id.gesture_bright_layout)
    LinearLayout brightLayout;     //亮度调节布局
    @BindView(R.id.gesture_volume_layout)
    LinearLayout volumeLayout;   //音量调节布局
    @BindView(R.id.gesture_progress_layout)
    RelativeLayout progressLayout;   //进度调节布局
    @BindView(R.id.gesture_tv_bright_percentage)
    SeekBar brightTv;   //亮度百分比
    @BindView(R.id.volume_seekbar)
    SeekBar volumeSeekBar;
    @BindView(R.id.gesture_tv_progress_time)
    TextView progressTv; // 滑动调节播放进度 - 时间
    @BindView(R.id.file_cant_play)
    RelativeLayout cantPlay;

    @BindView(R.id.player_overlay_seekbar)
    SeekBar seekBar;
    @BindView(R.id.player_overlay_time)
    TextView positionTv;
    @BindView(R.id.player_overlay_length)
    TextView durationTv;

    @BindView(R.id.player_overlay_title)
    TextView titleTv;
    @BindView(R.id.mid_play_next)
    ImageView midPlay;
    @BindView(R.id.play_button)
    ImageView playButton;

    @BindView(R.id.root_layout)
    RelativeLayout gestureRoot;  //手势控制的布局

    @BindView(R.id.fl_player_overlay)
    RelativeLayout overLayoutBottom;
    @BindView(R.id.player_overlay_top)
    RelativeLayout overLayoutTop;

    private PlayerManager playerManager;
    GestureDetector gestureDetector ;
    PlayerGestureHelper gestureHelper;
    private AudioManager audioManager;

    /**
     * Position in fileItems of the item on screen; playNext removes that item and may step this
     * back by one.
     */
    private int index;//表示需要播放的position
    /**
     * A separate ArrayList filled from the shared application list, so removals made by delete and
     * move here do not change HSApplication.fileItems itself.
     */
    private ArrayList<HSFileItem> fileItems = new ArrayList<>();

    /**
     * Set in onVideoPrepared and cleared on completion and on error; the play buttons use it to
     * choose between resuming and reopening the file.
     */
    private boolean isPrepared;
    /**
     * Set only when a focus loss paused active playback; start() clears it, so regaining focus
     * never restarts a pause the user chose.
     */
    private boolean pausedByFocusLoss;

    private int currentPosition ;//当前的播放进度
    /**
     * Zero means the length is not known yet: the refresh loop then shows 0 and reads the length
     * from the player, and playNext resets it so a new file's length is read again.
     */
    private int currentDuration;//总进度

    private HSPhoneStateListener mPhoneStateListener;
    private HSScreenStateListener mScreenStateListener;

    private From from = From.Non;
    /**
     * True only between onResume and onPause; audio focus gain resumes playback only while this
     * holds.
     */
    private boolean isFront = false;
    private MyHandler myHandler;
    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        ButterKnife.bind(this);
        myHandler = new MyHandler(this);
        // PlayerManager is handed the VideoView bound by ButterKnife, so bind must run before this
        // line.
        playerManager = new PlayerManager(this, this, videoView);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // initData must run before initView and openVideo, because both read fileItems at index.
        initData();
        // initData() may call finish(), but finish() does not end onCreate. Returning here keeps
        // an empty list, an index past its end or a blank path from reaching openVideo and skips
        // listener and audio focus registration.
        if (isFinishing()) {
            return;
        }
        initView();
        playerManager.openVideo(fileItems.get(index).getFilePath());
        registerListener();
        registerAudioFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The wake lock is created once and reused. It is acquired on each resume and released in
        // onPause, so it keeps the screen bright only while the activity is in front.
        if (wakeLock == null) {
            try {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                        VideoPlayerActivity.class.getName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // onPause paused playback, so this seeks back to the last position the refresh loop
        // stored. The check fails until the loop has read a duration.
        if (currentDuration > 0 && playerManager != null) {
            //跳转至当前进度
            playerManager.seekTo(currentPosition);
        }
        wakeLock.acquire();
        isFront = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock != null) {
            wakeLock.release();
        }
        if (playerManager != null) {
            // The refresh loop is stopped as well, so currentPosition keeps the last value read
            // before leaving, ready for onResume.
            pause();
            myHandler.removeMessages(REFRESH_POSITION);
        }
        isFront = false;
    }

    private void initData() {
        // The source decides how paths are treated later: as file paths for Local and as document
        // URIs for Usb.
        from = (From) getIntent().getSerializableExtra("from");
        fileItems.addAll(HSApplication.fileItems);
        index = getIntent().getIntExtra("index", 0);
        // Finishes when the index lies past the end or the path is empty. For example, with 3
        // items and index 3, size 3 <= 3 holds and the activity closes.
        if (fileItems == null || fileItems.size() <= index || TextUtils.isEmpty(fileItems.get(index).getFilePath())) {
            finish();
        }
    }

    private void initView() {
        // The title drops everything from the last dot on: "clip.v1.mp4" shows as "clip.v1".
        if (fileItems.get(index).getFileName().contains(".")) {
            titleTv.setText(fileItems.get(index).getFileName().substring(0, fileItems.get(index).getFileName().lastIndexOf(".")));
        } else {
            titleTv.setText(fileItems.get(index).getFileName());
        }
        // The seek bar counts tenths of a percent of the duration. With a duration of 120000 and
        // progress 250, the seek target is 120000*250/1000 = 30000.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The long cast keeps the product from overflowing int: a duration of 2,200,000
                // times 1000 is above the int maximum of about 2.1 billion. Only the label changes
                // while dragging; the seek happens on release.
                long newposition=(long)playerManager.getDuration()*seekBar.getProgress()/1000;
                positionTv.setText(ToolUtils.stringForTime((int)newposition));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pauses the refresh loop so it cannot move the thumb under the finger, and
                // cancels hiding so the bar stays visible during the drag.
                myHandler.removeMessages(REFRESH_POSITION);
                myHandler.removeMessages(HIDDEN_OVERLAY);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                long newPosition=(long)playerManager.getDuration()*seekBar.getProgress()/1000;
                // After the seek, the hide timer and the refresh loop are both started again,
                // because onStartTrackingTouch removed them.
                playerManager.seekTo((int)newPosition);
                myHandler.sendEmptyMessageDelayed(HIDDEN_OVERLAY, AUTO_HIDDEN_TIME);
                myHandler.sendEmptyMessage(REFRESH_POSITION);
            }
        });

        // The helper turns detector callbacks into volume, brightness and position changes on
        // playerManager. It reports back through the IPlayerView methods below.
        gestureHelper = new PlayerGestureHelper(this, playerManager);
        gestureDetector = new GestureDetector(this, gestureHelper.getOnGestureListener());
        gestureDetector.setIsLongpressEnabled(true);
        gestureDetector.setOnDoubleTapListener(gestureHelper.getOnDoubleTapListener());
        gestureRoot.setClickable(true);
        gestureRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector does not report the finger lifting, so ACTION_UP is handled here: a
                // finished progress gesture commits its end position with one seek (only once
                // prepared), then the mode returns to idle and every gesture layout is hidden.
                if(event.getAction() == MotionEvent.ACTION_UP){
                    // 3: 进度调节模式
                    if(gestureHelper.getCurMode() == PlayerGestureHelper.PROGRESS_MODE && playerManager != null && isPrepared){
                        playerManager.seekTo(gestureHelper.getEndPosition());
                    }
                    // 0: 默认模式
                    gestureHelper.setCurMode(PlayerGestureHelper.IDLE_MODE);
                    onGestureModeChange(PlayerGestureHelper.IDLE_MODE);
                }
                return gestureDetector.onTouchEvent(event);
            }
        });

        showOverLayout();
    }

    /**
     * Both play controls reopen the file when it is not prepared. That covers the states after
     * completion and after an error, since both clear isPrepared.
     */
    @OnClick({R.id.play_button, R.id.player_overlay_back, R.id.mid_play_next, R.id.player_overlay_play_out, R.id.player_overlay_delete, R.id.player_overlay_copy, R.id.player_overlay_move})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mid_play_next:
                if (isPrepared) {
                    start();
                } else {
                    playerManager.openVideo(fileItems.get(index).getFilePath());
                }
                break;
            case R.id.play_button:
                // Any tap on the play button pushes overlay hiding another 5000 ms away.
                myHandler.removeMessages(HIDDEN_OVERLAY);
                myHandler.sendEmptyMessageDelayed(HIDDEN_OVERLAY, AUTO_HIDDEN_TIME);
                if (playerManager.isPlaying()) {
                    pause();
                } else {
                    if (isPrepared) {
                        start();
                    } else {
                        playerManager.openVideo(fileItems.get(index).getFilePath());
                    }
                }
                break;
            case R.id.player_overlay_back:
                finish();
                break;
            case R.id.player_overlay_play_out:
                // Hands the current path to FileUtil, along with whether it came from local
                // storage, so the file can be opened outside this player.
                FileUtil.openFile(this, fileItems.get(index).getFilePath(), from == From.Local);
                break;
            case R.id.player_overlay_delete:
                deleteCurrent();
                break;
            case R.id.player_overlay_copy:
                onBottomClick(Op.Copy);
                break;
            case R.id.player_overlay_move:
                onBottomClick(Op.Move);
                break;
        }
    }

    /**
     * Puts the operation, the source and the current item on the SAFOpBoard singleton, then starts
     * TransActivity in "choose_path" mode. Local items are converted to local file items. For Usb
     * the path is parsed as a URI and wrapped in a DocumentFile. Any other source puts no file on
     * the board.
     */
    private void onBottomClick(Op op) {
        SAFOpBoard.INSTANCE.setOp(op);
        SAFOpBoard.INSTANCE.setFrom(from);

        Intent intent = new Intent(this, TransActivity.class);
        // The result is set to OK before the chooser returns, so the caller sees OK whatever the
        // user picks.
        setResult(RESULT_OK);

        intent.putExtra("type", "choose_path");
        if (from == From.Local) {
            ArrayList<HSFileItem> list = new ArrayList<>();
            list.add(fileItems.get(index));
            SAFOpBoard.INSTANCE.setOpLocalFiles(SAFOpBoard.hSFileItemList2LocalFileItemList(list));
        } else if (from == From.Usb) {
            ArrayList<USBFileItem> list = new ArrayList<>();
            USBFileItem item = new USBFileItem();
            item.setUsbFile(DocumentFile.fromSingleUri(this, Uri.parse(fileItems.get(index).getFilePath())));
            list.add(item);
            SAFOpBoard.INSTANCE.setOpUsbFiles(list);
        }
        // The request code records which operation was chosen, so onActivityResult can treat a
        // move differently from a copy.
        if (op == Op.Move) {
            startActivityForResult(intent, move);
        } else {
            startActivityForResult(intent, copy);
        }
    }

    //删除当前文件
    private void deleteCurrent() {
        // Playback is stopped before deleting. A local path is deleted as a File through
        // DocumentsUtils, and any other path is deleted as a single document URI. Only a
        // successful delete shows the toast and advances.
        DialogUtil.confirmMessage(this, 0, R.string.confirm_delete_select, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                setResult(RESULT_OK);
                dialogInterface.dismiss();
                playerManager.stop();
                boolean delete;
                if(from == From.Local){
                    File deleteFile = new File(fileItems.get(index).getFilePath());
                    delete = DocumentsUtils.delete(VideoPlayerActivity.this,deleteFile);
                } else {
                    delete = DocumentFile.fromSingleUri(VideoPlayerActivity.this
                            ,Uri.parse(fileItems.get(index).getFilePath())).delete();
                }
                if (delete) {
                    ToastUtil.showShortToast(R.string.delete_suc);
                    playNext();
                }
            }
        });
    }

    //播放下一个
    private void playNext() {
        currentDuration = 0;
        //如果没有播到最后一个，就播放下一个
        if (index < fileItems.size() - 1 && index >= 0) {
            //删除当前的游标
            fileItems.remove(index);
            if (fileItems.get(index).getFileName().contains(".")) {
                titleTv.setText(fileItems.get(index).getFileName().substring(0, fileItems.get(index).getFileName().lastIndexOf(".")));
            } else {
                titleTv.setText(fileItems.get(index).getFileName());
            }
            playerManager.openVideo(fileItems.get(index).getFilePath());
        }
        //如果是最后一个，就播放前一个
        else if (index == fileItems.size() - 1 && index > 0) {
            fileItems.remove(index);
            index--;
            if (fileItems.get(index).getFileName().contains(".")) {
                titleTv.setText(fileItems.get(index).getFileName().substring(0, fileItems.get(index).getFileName().lastIndexOf(".")));
            } else {
                titleTv.setText(fileItems.get(index).getFileName());
            }
            playerManager.openVideo(fileItems.get(index).getFilePath());
        } else {
            finish();
        }
    }

    @Override
    public void onVideoPrepared() {
        isPrepared = true;
        cantPlay.setVisibility(View.GONE);
        hiddenPauseView();
        playerManager.start();
        myHandler.removeMessages(REFRESH_POSITION);
        myHandler.sendEmptyMessage(REFRESH_POSITION);
    }

    @Override
    public void onVideoStateChange(int what, int extra) {
    }

    @Override
    public void onVideoCompleted(String finishPath) {
        // Clearing isPrepared makes the next play tap reopen the file instead of calling start on
        // a finished player.
        isPrepared = false;
        showPauseView();
        showOverLayout();
    }

    @Override
    public void onError(int what, int extra) {
        // The error view stays up until a later prepare succeeds, which hides it again.
        isPrepared = false;
        cantPlay.setVisibility(View.VISIBLE);//显示无法播放
        hiddenPauseView();
    }

    @Override
    public boolean isOverLayoutShowing() {
        return overLayoutTop.getVisibility() == View.VISIBLE;
    }

    @Override
    public void showOverLayout() {
        // Every call restarts the 5000 ms hide timer, so repeated taps keep the overlay up.
        overLayoutTop.setVisibility(View.VISIBLE);
        overLayoutBottom.setVisibility(View.VISIBLE);
        myHandler.removeMessages(HIDDEN_OVERLAY);
        myHandler.sendEmptyMessageDelayed(HIDDEN_OVERLAY, AUTO_HIDDEN_TIME);//隐藏
    }

    @Override
    public void hiddenOverLayout() {
        overLayoutTop.setVisibility(View.GONE);
        overLayoutBottom.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hiddenLoading() {
    }

    @Override
    public void showPauseView() {
        midPlay.setVisibility(View.VISIBLE);
        playButton.setImageResource(R.mipmap.id_video_start);
    }

    @Override
    public void hiddenPauseView() {
        midPlay.setVisibility(View.GONE);
        playButton.setImageResource(R.mipmap.id_video_pause);
    }

    @Override
    public Point getGestureRootWidthAndHeight() {
        return new Point(gestureRoot.getWidth(),gestureRoot.getHeight());
    }

    @Override
    public float getBrightness(){
        // A negative window value means the window follows the system setting. The system value
        // (0–255) is then scaled to 0–1, so 128 becomes about 0.50. A missing setting yields 0.
        float curBrightnessFloat = getWindow().getAttributes().screenBrightness;
        if (curBrightnessFloat < 0) {
            try {
                int curBrightnessInt = Settings.System.getInt(getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS);// 获取系统亮度
                curBrightnessFloat = (float) curBrightnessInt / 255;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                curBrightnessFloat = 0;
            }
        }
        return curBrightnessFloat;
    }

    @Override
    public int getVolume() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        // 50 is returned only if reading the stream volume throws.
        int curVolume = 50;
        try {
            curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return curVolume;
    }

    @Override
    public int getMaxVolume(){
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        // Falls back to 1 when no AudioManager can be obtained.
        return audioManager != null ? audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) : 1;
    }

    @Override
    public void onGestureModeChange(int curMode) {
        // IDLE_MODE hides all three layouts. The other modes only show their own layout and hide
        // none of the others.
        switch (curMode){
            case PlayerGestureHelper.IDLE_MODE: // 默认模式
                volumeLayout.setVisibility(View.GONE);
                brightLayout.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                break;
            case PlayerGestureHelper.VOLUME_MODE: // 音量调节
                volumeLayout.setVisibility(View.VISIBLE);
                break;
            case PlayerGestureHelper.BRIGHTNESS_MODE: // 亮度调节
                brightLayout.setVisibility(View.VISIBLE);
                break;
            case PlayerGestureHelper.PROGRESS_MODE: // 进度调节
                if(seekBar.isEnabled()){
                    progressLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void setVolume(int volume, int progress , boolean showProgress) {
        if(showProgress){
            volumeSeekBar.setProgress(progress);//设置显示的音量值
        }
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
    }

    @Override
    public void setBrightness(float brightness,boolean showProgress) {
        // Only this window's brightness is overridden; the system setting is left as it is. The
        // bar shows the value times 100, so 0.35 shows as 35.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = brightness;
        getWindow().setAttributes(lp);
        if(showProgress){
            brightTv.setProgress((int) (lp.screenBrightness*100));//设置显示的亮度值
        }
    }

    @Override
    public void setPosition(int curNewPosition, boolean setByGuesture) {
        progressTv.setText(ToolUtils.stringForTime(curNewPosition));
        //停止进度条的自动刷新
        myHandler.removeMessages(REFRESH_POSITION);
        // For example, a duration of 200000 and a target of 50000 give ceil(1000/200000*50000) =
        // 250. The threshold is 1000 - 10*2 = 980, so a value like 990 snaps to the end at 1000.
        int i = (int) Math.ceil(1000f / currentDuration * curNewPosition);
        if (i > 1000 - 1000 / 100 * 2) {
            i = 1000;
        }
        seekBar.setProgress(i);
        positionTv.setText(ToolUtils.stringForTime(curNewPosition));
    }

    /**
     * Static, and holding the activity only weakly, so delayed messages still queued do not keep a
     * closed activity reachable. onDestroy also clears the queue.
     */
    private static class MyHandler extends Handler {
        private WeakReference<VideoPlayerActivity> weakReference;

        public MyHandler(VideoPlayerActivity videoPlayerActivity) {
            weakReference = new WeakReference<>(videoPlayerActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (weakReference == null) {
                return;
            }
            VideoPlayerActivity activity = weakReference.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case REFRESH_POSITION:
                    activity.currentPosition = activity.playerManager.getCurrentPosition();
                    // The next tick is queued before the views are updated, so the loop continues
                    // on both branches. For example, position 45000 of 90000 gives progress
                    // ceil(1000/90000*45000) = 500.
                    activity.myHandler.sendEmptyMessageDelayed(REFRESH_POSITION, 500);
                    // The first tick after opening a file shows zero and only reads the duration;
                    // progress and times are drawn from the next tick onward.
                    if (activity.currentDuration <= 0) {
                        activity.positionTv.setText(ToolUtils.stringForTime(0L));
                        activity.seekBar.setProgress(0);
                        activity.currentDuration = activity.playerManager.getDuration();
                    } else {
                        activity.seekBar.setProgress((int) Math.ceil(1000f / activity.currentDuration * activity.currentPosition));
                        activity.positionTv.setText(ToolUtils.stringForTime(activity.currentPosition));
                        activity.durationTv.setText(ToolUtils.stringForTime(activity.currentDuration));
                    }
                    break;
                case HIDDEN_OVERLAY:
                    activity.hiddenOverLayout();
                    break;
            }
        }
    }

    /**
     * Every call state reported by the listener (outgoing, idle, off-hook, ringing) pauses active
     * playback, and so does the screen turning off. Nothing resumes playback afterwards; both
     * listeners are unregistered in onDestroy.
     */
    private void registerListener() {
        mPhoneStateListener = new HSPhoneStateListener(this);
        mPhoneStateListener.register(new HSPhoneStateListener.CallStateListener() {
            @Override
            public void onCallOUT() {
                if (playerManager != null && playerManager.isPlaying())
                    pause();
            }

            @Override
            public void onCallIDLE() {
                if (playerManager != null && playerManager.isPlaying())
                    pause();
            }

            @Override
            public void onCallOFFHOOK() {
                if (playerManager != null && playerManager.isPlaying())
                    pause();
            }

            @Override
            public void onCallRING() {
                if (playerManager != null && playerManager.isPlaying())
                    pause();
            }
        });
        mScreenStateListener = new HSScreenStateListener(this);
        mScreenStateListener.register(new HSScreenStateListener.ScreenStateListener() {
            // Screen off后暂停视频播放
            @Override
            public void onScreenOff() {
                if (playerManager != null && playerManager.isPlaying())
                    pause();
            }

            @Override
            public void onScreenOn() {

            }

            @Override
            public void onUserPresent() {

            }
        });
    }

    /**
     * Keeps the centre button and the play button icon in step with the player. It does not touch
     * pausedByFocusLoss, which only the focus listener sets.
     */
    private void pause() {
        playerManager.pause();
        midPlay.setVisibility(View.VISIBLE);
        playButton.setImageResource(R.mipmap.id_video_start);
    }

    private void start() {
        pausedByFocusLoss = false;
        playerManager.start();
        midPlay.setVisibility(View.GONE);
        playButton.setImageResource(R.mipmap.id_video_pause);
    }

    /**
     * Transient loss, duckable loss and permanent loss all pause alike. The flag is set only when
     * something was playing, so a pause the user chose before the loss is left alone.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
                    || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                if (playerManager != null && playerManager.isPlaying()) {
                    pause();
                    pausedByFocusLoss = true;
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Playback resumes on regaining focus only while the activity is in front, and only
                // when the focus loss paused it.
                if (playerManager != null && isFront && pausedByFocusLoss) {
                    start();
                }
            }
        }
    };

    /**
     * Focus for the music stream is requested once the first file has been opened, and the same
     * listener object is used to abandon it in onDestroy.
     */
    private void registerAudioFocus() {
        if (audioManager == null) {
            audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        }
        audioManager.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results from the two transfer request codes are handled; cancelled choosers are
        // ignored.
        if ((requestCode == copy|| requestCode == move) && resultCode == RESULT_OK) {
            //移动且只有一个文件时，停止播放并在任务结束后关闭页面
            if(requestCode == move && fileItems.size() == 1){
                // Moving the last item leaves nothing to play, so the player stops and finish
                // waits in the dismiss callback until the transfer dialog closes. Before closing,
                // the callback posts a plain String event to the default EventBus naming the
                // changed source.
                playerManager.stop();
                TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                    if (from == From.Local) {
                        EventBus.getDefault().post("LOCAL_DATA_CHANGE");
                    } else if (from == From.Usb) {
                        EventBus.getDefault().post("USB_DATA_CHANGE");
                    }
                    finish();
                    return null;
                });
                TransDialogUtil.INSTANCE.easyDoTask(this);
            } else {
                // A move drops the item from this list first with playNext; a copy leaves the
                // current video playing. Both then run the transfer and post the same change event
                // on dismissal, without closing.
                if (requestCode == move) {
                    playNext();
                }
                TransDialogUtil.INSTANCE.easyDoTask(this);
                TransDialogUtil.INSTANCE.setDialogDismiss(() -> {
                    if (from == From.Local) {
                        EventBus.getDefault().post("LOCAL_DATA_CHANGE");
                    } else if (from == From.Usb) {
                        EventBus.getDefault().post("USB_DATA_CHANGE");
                    }
                    return null;
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // playerManager is created before initData can finish the activity, so it exists here even
        // after an early return from onCreate. The listener fields are null-checked because that
        // return skips registering them.
        super.onDestroy();
        playerManager.stop();
        myHandler.removeCallbacksAndMessages(null);
        if (audioManager != null) {
            audioManager.abandonAudioFocus(afChangeListener);
            audioManager = null;
        }
        if (mScreenStateListener != null) {
            mScreenStateListener.unregister();
            mScreenStateListener = null;
        }
        if (mPhoneStateListener != null) {
            mPhoneStateListener.unregister();
            mPhoneStateListener = null;
        }
    }

    @Override
    public void onShot(String message) {
        if (isPrepared && playerManager != null && playerManager.isPlaying()) {
            pause();
        }
    }

    @Override
    public boolean getScreenLockEnable() {
        return false;
    }

}
