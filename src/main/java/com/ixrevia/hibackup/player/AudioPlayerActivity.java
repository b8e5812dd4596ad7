/*
 * Plays a list of audio files through a PlayerManager built on the layout's VideoView, showing the
 * title, the artist, a 0–1000 seek bar and the elapsed and total time. onCreate copies the shared
 * HSApplication.fileItems list, takes the start index from the intent and calls startPlay, which
 * opens the current path. PlayerManager then calls back onVideoPrepared, onError or
 * onVideoCompleted, and these start playback, skip ahead or advance to the next track. playIndex
 * and curVideoPath together mark the current track, and the repeat mode decides whether playIndex
 * points into items or into the shuffled copy randomItems. A handler that holds the activity
 * weakly refreshes the position every 500 ms, from onVideoPrepared until the track completes.
 */
package com.ixrevia.hibackup.player;

import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.saf.From;
import com.ixrevia.hibackup.utils.FileUtil;
import com.ixrevia.hibackup.utils.StatusBarUtil;
import com.ixrevia.hibackup.utils.ToastUtil;
import com.ixrevia.hibackup.utils.ToolUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class AudioPlayerActivity extends AppCompatActivity implements PlayerContract.IPlayerView {
    /**
     * Message code that MyHandler's refresh loop posts and that the seek bar and onVideoCompleted
     * remove.
     */
    private final static int REFRESH_POSITION = 1;

    /**
     * The three repeat modes, which onRepeatClick cycles in the order ALL, ONE, RANDOM and then
     * back to ALL.
     */
    public final static int REPEAT_ALL = 0;
    public final static int REPEAT_ONE = 1;
    public final static int REPEAT_RANDOM = 2;
    /**
     * Index of the current track: into items in REPEAT_ALL and REPEAT_ONE, and into randomItems in
     * REPEAT_RANDOM. The same number means a different track in each list, so a mode switch remaps
     * it through curVideoPath.
     */
    private int playIndex = 0;
    private final static String ITEM_INDEX = "index";
    @BindView(R.id.audio_name)
    TextView name;
    @BindView(R.id.singer)
    TextView singer;
    @BindView(R.id.audio_play_type)
    ImageView type;
    @BindView(R.id.position)
    TextView positionTv;
    @BindView(R.id.duration)
    TextView durationTv;
    @BindView(R.id.seekbar)
    SeekBar seekBar;
    @BindView(R.id.play_button)
    ImageView playButton;
    @BindView(R.id.video_view)
    VideoView videoView;
    private MyHandler myHandler;
    private PlayerManager playerManager;
    private int currentPosition;
    /**
     * Path of the loaded track; it is how the same track is found again after a reshuffle or a
     * mode change, and it is what the "more" button opens.
     */
    private String curVideoPath;

    /**
     * Static, so the chosen mode outlives this screen and initView applies it the next time the
     * player opens in the same process.
     */
    private static int curPlayType = REPEAT_ALL;
    /**
     * Track length read from the player; 0 means it has not been read yet, and the next refresh
     * tick then fetches it instead of computing progress.
     */
    private int currentDuration;
    private ArrayList<HSFileItem> items = new ArrayList<>();
    /**
     * Shuffled copy of items, created on the first entry to REPEAT_RANDOM and reshuffled on every
     * later entry. It has the same size as items, so determineIndex's modulo works for both lists.
     */
    private ArrayList<HSFileItem> randomItems;
    /**
     * True from onVideoPrepared until the next error or completion; the play button starts the
     * player only while it is set.
     */
    private boolean isPrepared = false;
    /**
     * Count of consecutive open failures; it is reset when any track prepares and compared with
     * the list size in onError.
     */
    private int failedTracksInARow = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtil.setStatusBarColor(this, R.color.back_ground);
        setContentView(R.layout.activity_audio_player);
        ButterKnife.bind(this);
        playerManager = new PlayerManager(this, this, videoView);
        myHandler = new MyHandler(this);
        loadData();
        // An empty list (the shared list is gone after the process was recreated) or an index past
        // its end leaves nothing to play.
        if (items.size() <= playIndex) {
            finish();
            return;
        }
        initView();
        startPlay();
    }

    /**
     * Source of the files, read from the intent. Only From.Local changes how the "more" button
     * opens the file; a missing extra leaves null, which counts as not local.
     */
    private From from = From.Non;

    private void loadData() {
        items.addAll(HSApplication.fileItems);
        playIndex = getIntent().getIntExtra(ITEM_INDEX, 0);
        from = (From) getIntent().getSerializableExtra("from");
        // The intent index has to be inside items: onCreate closes the screen before initView
        // and startPlay call items.get(playIndex) otherwise.
        if (items != null && items.size() > playIndex) {
            curVideoPath = items.get(playIndex).getFilePath();
        }
    }

    private void initView() {
        // The title drops everything from the last dot: "song.live.mp3" shows as "song.live", and
        // a name with no dot is shown whole.
        if (items.get(playIndex).getFileName().contains(".")) {
            name.setText(items.get(playIndex).getFileName()
                    .substring(0, items.get(playIndex).getFileName().lastIndexOf(".")));
        } else {
            name.setText(items.get(playIndex).getFileName());
        }
        singer.setText(items.get(playIndex).getArtist());
        // The bar counts thousandths of the track, so positions are scaled by duration / 1000 in
        // both directions.
        seekBar.setMax(1000);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                //拖动进度时显示时间
                long newPosition = ((long) playerManager.getDuration() * seekBar.getProgress()) / 1000L;
                positionTv.setText(ToolUtils.stringForTime(newPosition));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //开始拖拽的时候移除更新进度的的消息
                myHandler.removeMessages(REFRESH_POSITION);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //结束拖拽，设置新的position
                long newPosition = ((long) playerManager.getDuration() * seekBar.getProgress()) / 1000L;
                // The seek happens only on release. While dragging, the refresh loop is off, so
                // its setProgress calls cannot pull the thumb back under the finger.
                playerManager.seekTo((int) newPosition);
                //再次发送message，更新进度
                myHandler.sendEmptyMessageDelayed(REFRESH_POSITION, 500);
            }
        });
        // Entering REPEAT_RANDOM builds a fresh shuffle and moves playIndex
        // to the current track's place in it.
        switch (curPlayType) {
            case REPEAT_ALL:
                type.setImageResource(R.mipmap.id_audio_order);
                break;
            case REPEAT_ONE:
                type.setImageResource(R.mipmap.id_audio_single);
                break;
            case REPEAT_RANDOM:
                type.setImageResource(R.mipmap.id_audio_random);
                if (randomItems == null) {
                    randomItems = new ArrayList<>();
                    randomItems.addAll(items);
                }
                Collections.shuffle(randomItems);
                for (int i = 0; i < randomItems.size(); i++) {
                    if (!TextUtils.isEmpty(curVideoPath)
                            && curVideoPath.equals(randomItems.get(i).getFilePath())) {
                        playIndex = i;
                        break;
                    }
                }
                break;
        }
    }

    @OnClick({R.id.back, R.id.audio_play_type, R.id.play_button, R.id.next, R.id.more, R.id.pre})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.audio_play_type:
                onRepeatClick();
                break;
            case R.id.pre:
                previousOrNext(true, -1);
                break;
            case R.id.next:
                previousOrNext(true, 1);
                break;
            case R.id.more:
                // Hands the current path to FileUtil.openFile, together with whether the list came
                // from From.Local.
                FileUtil.openFile(this, curVideoPath, from == From.Local);
                break;
            case R.id.play_button:
                // Pausing needs only a playing track, but starting also needs isPrepared, so a tap
                // after an error or before a track prepares does nothing.
                if (playerManager.isPlaying()) {
                    playerManager.pause();
                    playButton.setImageResource(R.mipmap.id_audio_start);
                } else if (isPrepared) {
                    playerManager.start();
                    playButton.setImageResource(R.mipmap.id_audio_pause);
                }
                break;
            default:
                break;
        }
    }


    private void onRepeatClick() {
        // Each tap moves to the next mode and updates the icon. The two switches that change which
        // list playIndex indexes remap it by matching curVideoPath; ALL to ONE keeps the index
        // because both modes use items.
        switch (curPlayType) {
            case REPEAT_ALL:
                //顺序播放
                type.setImageResource(R.mipmap.id_audio_single);
                curPlayType = REPEAT_ONE;
                break;
            case REPEAT_ONE:
                //单曲循环，点击下一首可切换
                type.setImageResource(R.mipmap.id_audio_random);
                curPlayType = REPEAT_RANDOM;
                if (randomItems == null) {
                    randomItems = new ArrayList<>();
                    randomItems.addAll(items);
                }
                // The shuffle is redone on every entry to random mode, so each round gets a new
                // order.
                Collections.shuffle(randomItems);
                for (int i = 0; i < randomItems.size(); i++) {
                    if (!TextUtils.isEmpty(curVideoPath)
                            && curVideoPath.equals(randomItems.get(i).getFilePath())) {
                        playIndex = i;
                        break;
                    }
                }
                break;
            case REPEAT_RANDOM:
                //随机播放，播放完成自动播放下一首；点击下一首可播放；
                type.setImageResource(R.mipmap.id_audio_order);
                curPlayType = REPEAT_ALL;
                for (int i = 0; i < items.size(); i++) {
                    if (!TextUtils.isEmpty(curVideoPath)
                            && curVideoPath.equals(items.get(i).getFilePath())) {
                        playIndex = i;
                        break;
                    }
                }
                break;
        }
    }


    public void previousOrNext(boolean isUserClick, int flag) {
        determineIndex(isUserClick, flag);
        // startPlay always follows the new index, so every call opens a track, even the same one
        // again in REPEAT_ONE.
        startPlay();
    }

    /**
     * Moves playIndex by flag (1 for next, -1 for previous) with wraparound: with 5 tracks, index
     * 0 and flag -1 give (0 - 1 + 5) % 5 = 4, and index 4 and flag 1 give 0. In REPEAT_ONE an
     * automatic advance (isUserClick false) keeps the index, so the track repeats. In random mode
     * the same step walks through the shuffled order.
     */
    private void determineIndex(boolean isUserClick, int flag) {
        int size = items.size();
        switch (curPlayType) {
            case REPEAT_ALL:
                playIndex = (playIndex + flag + size) % size;
                break;
            case REPEAT_ONE:
                if (isUserClick) {
                    playIndex = (playIndex + flag + size) % size;
                }
                break;
            case REPEAT_RANDOM:
                playIndex = (playIndex + flag + size) % size;
                break;
        }
    }

    /**
     * Reads the track from items or randomItems according to the mode, updates the title and
     * artist, and asks the player to open the path; start is called later, in onVideoPrepared.
     */
    private void startPlay() {
        switch (curPlayType) {
            case REPEAT_ALL:
                curVideoPath = items.get(playIndex).getFilePath();
                if (items.get(playIndex).getFileName().contains(".")) {
                    name.setText(items.get(playIndex).getFileName()
                            .substring(0, items.get(playIndex).getFileName().lastIndexOf(".")));
                } else {
                    name.setText(items.get(playIndex).getFileName());
                }
                singer.setText(items.get(playIndex).getArtist());
                break;
            case REPEAT_ONE:
                curVideoPath = items.get(playIndex).getFilePath();
                if (items.get(playIndex).getFileName().contains(".")) {
                    name.setText(items.get(playIndex).getFileName()
                            .substring(0, items.get(playIndex).getFileName().lastIndexOf(".")));
                } else {
                    name.setText(items.get(playIndex).getFileName());
                }
                singer.setText(items.get(playIndex).getArtist());
                break;
            case REPEAT_RANDOM:
                curVideoPath = randomItems.get(playIndex).getFilePath();
                if (randomItems.get(playIndex).getFileName().contains(".")) {
                    name.setText(randomItems.get(playIndex).getFileName()
                            .substring(0, randomItems.get(playIndex).getFileName().lastIndexOf(".")));
                } else {
                    name.setText(randomItems.get(playIndex).getFileName());
                }
                singer.setText(randomItems.get(playIndex).getArtist());
                break;
        }
        playerManager.openVideo(curVideoPath);
    }

    @Override
    public void onVideoPrepared() {
        // Zero makes the next refresh tick read the new track's duration rather than reuse the old
        // one.
        currentDuration = 0;
        failedTracksInARow = 0;
        playerManager.start();
        // Starts the 500 ms refresh loop that MyHandler keeps going.
        myHandler.sendEmptyMessageDelayed(REFRESH_POSITION, 500);
        playButton.setImageResource(R.mipmap.id_audio_pause);
        isPrepared = true;
    }

    @Override
    public void onError(int what, int extra) {
        //单曲循环时，文件损坏播下一首。
        // Once every track of the list has failed in a row, playback stops with a notice.
        if (++failedTracksInARow >= items.size()) {
            ToastUtil.showShortToast(R.string.file_cant_play);
        } else {
            previousOrNext(true, 1);
        }
        isPrepared = false;
    }

    @Override
    public void onVideoCompleted(String path) {
        //播放完一首自动播下一首
        playButton.setImageResource(R.mipmap.id_audio_start);
        // Passed as not a user click, so REPEAT_ONE reopens the same track. The refresh loop is
        // stopped and the labels reset to zero until the next track prepares.
        previousOrNext(false, 1);
        myHandler.removeMessages(REFRESH_POSITION);
        positionTv.setText("00:00");
        durationTv.setText("00:00");
        currentDuration = 0;
        isPrepared = false;
    }

    @Override
    public void onVideoStateChange(int statusWhat, int duration) {

    }

    /**
     * Static and holding the activity weakly, so queued refresh messages do not keep a closed
     * activity alive; it does nothing once the activity has been collected.
     */
    private static class MyHandler extends Handler {
        private WeakReference<AudioPlayerActivity> weakReference;

        public MyHandler(AudioPlayerActivity activity) {
            this.weakReference = new WeakReference<AudioPlayerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (weakReference == null) {
                return;
            }
            AudioPlayerActivity activity = weakReference.get();
            if (activity == null) {
                return;
            }
            //每隔 500毫秒发一次消息更新进度
            if (msg.what == REFRESH_POSITION) {
                activity.currentPosition = activity.playerManager.getCurrentPosition();
                // The next tick is scheduled before any other work, so the loop runs until
                // removeMessages stops it.
                activity.myHandler.sendEmptyMessageDelayed(REFRESH_POSITION, 500);
                // The first tick after a track prepares shows 0 and only reads the duration; the
                // bar starts moving from the second tick.
                if (activity.currentDuration <= 0) {
                    activity.positionTv.setText(ToolUtils.stringForTime(0));
                    activity.seekBar.setProgress(0);
                    activity.currentDuration = activity.playerManager.getDuration();
                } else {
                    // Progress is the elapsed fraction in thousandths, rounded up: a position of
                    // 60000 in a duration of 240000 gives 250.
                    activity.seekBar.setProgress((int) Math.ceil(1000f / activity.currentDuration * activity.currentPosition));
                    activity.positionTv.setText(ToolUtils.stringForTime(activity.currentPosition));
                    activity.durationTv.setText(ToolUtils.stringForTime(activity.currentDuration));
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses playback; nothing here resumes it, so the user restarts it
        // with the play button.
        if (playerManager.isPlaying()) {
            playerManager.pause();
            playButton.setImageResource(R.mipmap.id_audio_start);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playerManager.stop();
        // Removing every pending message ends the refresh loop together with the player.
        myHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The overlay, gesture, volume, brightness, loading and pause-view callbacks of IPlayerView
     * have no effect on this screen, and its getters answer 0, false or null.
     */
    @Override
    public void showOverLayout() {

    }

    @Override
    public void hiddenOverLayout() {

    }


    @Override
    public boolean isOverLayoutShowing() {
        return false;
    }

    @Override
    public int getVolume() {
        return 0;
    }

    @Override
    public float getBrightness() {
        return 0;
    }

    @Override
    public void setVolume(int newValue, int percent, boolean showProgressDialog) {

    }

    @Override
    public void setBrightness(float newValue, boolean showProgressDialog) {

    }

    @Override
    public void setPosition(int newPosition, boolean showProgressDialog) {

    }

    @Override
    public void onGestureModeChange(int mode) {

    }

    @Override
    public void showLoading() {

    }

    @Override
    public void hiddenLoading() {

    }

    @Override
    public void showPauseView() {

    }

    @Override
    public void hiddenPauseView() {

    }

    @Override
    public int getMaxVolume() {
        return 0;
    }

    @Override
    public boolean getScreenLockEnable() {
        return false;
    }

    @Override
    public Point getGestureRootWidthAndHeight() {
        return null;
    }
}
