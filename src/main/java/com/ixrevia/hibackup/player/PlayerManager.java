/*
 * Drives a VideoView behind the presenter interface. The constructor registers listeners that
 * forward prepare, buffering, first-frame, completion and error events to the player view, and the
 * control methods pass straight to the VideoView. openVideo shows loading and sets the path;
 * loading is hidden on prepare, buffering end or first rendered frame. The last opened path is
 * kept and handed back when playback completes.
 */
package com.ixrevia.hibackup.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.VideoView;

import com.socks.library.KLog;

/**
 * <pre>
 *     desc   : 视频播放逻辑管理类
 * </pre>
 */

public class PlayerManager implements PlayerContract.IPlayerPresenter {

    public static String TAG = "PlayerManager";

    private Context mContext;
    private PlayerContract.IPlayerView playerView;
    private VideoView videoView;

    /**
     * Set by openVideo and passed to onVideoCompleted.
     */
    private String currentVideoPath;

    public PlayerManager(Context context, PlayerContract.IPlayerView playerView, VideoView videoView) {
        this.mContext = context;
        this.playerView = playerView;
        this.videoView = videoView;

        initPlayer();
    }

    private void initPlayer() {

        initPlayerListener();
    }

    private void initPlayerListener() {

        //设置视频准备就绪事件
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if(playerView != null){
                    playerView.onVideoPrepared();
                    playerView.hiddenLoading();
                }
            }
        });


        //设置视频播放信息回调
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Only buffering start, buffering end and rendering start affect the view; every
                // other code is just logged.
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:
                        KLog.e(TAG,"MEDIA_INFO_UNSUPPORTED_SUBTITLE:");
                        break;
                    case MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT:
                        KLog.e(TAG, "MEDIA_INFO_SUBTITLE_TIMED_OUT:");
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                        KLog.e(TAG, "MEDIA_INFO_VIDEO_TRACK_LAGGING:");
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        KLog.e(TAG, "MEDIA_INFO_BUFFERING_START:"+ extra);
                        playerView.showLoading();
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        KLog.e(TAG, "MEDIA_INFO_BUFFERING_END:");
                        playerView.hiddenLoading();
                        break;
                    case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                        KLog.e(TAG, "MEDIA_INFO_BAD_INTERLEAVING:");
                        break;
                    case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                        KLog.e(TAG, "MEDIA_INFO_NOT_SEEKABLE:");
                        break;
                    case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                        KLog.e(TAG, "MEDIA_INFO_METADATA_UPDATE:");
                        break;
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        KLog.e(TAG, "MEDIA_INFO_VIDEO_RENDERING_START:");
                        if(playerView != null){
                            playerView.hiddenLoading();
                        }
                        break;
                }

                // False reports the info as not handled, which only informs MediaPlayer.
                return false;
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(playerView != null){
                    playerView.onVideoCompleted(currentVideoPath);
                }
            }
        });


        //设置视频播放异常回调
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                KLog.e(TAG,"what: " + what  + " extra: " + extra);
                if(playerView != null){
                    playerView.onError(what,extra);
                }
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener for it.
                return true;
            }
        });
    }




    @Override
    public void openVideo(String videoUrl) {
        try{
            // Without a context nothing opens and no loading is shown.
            if(mContext == null)
                return;

            playerView.showLoading();

            // The path is recorded before setVideoPath so that completion reports it.
            currentVideoPath = videoUrl;
            videoView.setVideoPath(videoUrl);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public boolean isPlaying() {
        if(videoView != null){
            return videoView.isPlaying();
        }else{
            return false;
        }
    }

    @Override
    public boolean isPaused() {
        if(videoView != null){
            // True whenever not playing, including before preparation and after stop.
            return !videoView.isPlaying();
        }else{
            return false;
        }
    }

    @Override
    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // VideoView returns -1 until the video is prepared.
        return videoView.getDuration();
    }

    @Override
    public void seekTo(int position) {
        if(videoView != null){
            videoView.seekTo(position);
        }
    }


    @Override
    public void start() {
        if(videoView != null){
            videoView.start();
        }
    }

    @Override
    public void pause() {
        // Pausing only while playing avoids a pause call on an idle player.
        if(videoView != null && isPlaying()){
            videoView.pause();
        }
    }

    @Override
    public void stop() {
        if(videoView != null){
            // stopPlayback releases the player, so a new openVideo is needed before start works
            // again.
            videoView.stopPlayback();
        }
    }

}
