/*
 * Turns touch gestures on a video player into volume, brightness, seek and play/pause actions
 * through two GestureDetector listeners that callers obtain from the getters. onDown marks the
 * start of a touch and reads the gesture area size. The first onScroll after it picks a mode from
 * the drag direction and start x, saves the starting value and tells the view. Later onScroll
 * calls change that value from the drag. A confirmed single tap toggles the overlay and a double
 * tap toggles pause; mode and saved values are fields shared by both listeners.
 */
package com.ixrevia.hibackup.player;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.socks.library.KLog;

/**
 * <pre>
 *     desc   : 手势辅助类
 * </pre>
 */

public class PlayerGestureHelper {

    public static final int IDLE_MODE = 0;  //空闲
    public static final int VOLUME_MODE = 1;  //调节音量
    public static final int BRIGHTNESS_MODE = 2; //调节亮度
    public static final int PROGRESS_MODE = 3; //调节进度条

    private int curMode;   //当前手势操作模式：IDLE_MODE,VOLUME_MODE,BRIGHTNESS_MODE,PROGRESS_MODE

    private int mWidth,mHeight;
    /**
     * Milliseconds: curPosition is where playback stood when the drag began, endPosition the seek
     * target built up step by step, curDuration the length used to clamp it.
     */
    private int curPosition,endPosition,curDuration;  //当操作模式为进度时使用
    private float curBrightness;  //当操作模式为亮度时使用
    private int curVolume,maxVolume; //当操作模式为音量时使用

    /**
     * Set by onDown and cleared by the first onScroll, so the mode is chosen once per touch.
     */
    private boolean firstTap =false;  //屏幕触摸行为开始标记

    private GestureDetector.OnGestureListener onGestureListener;

    private GestureDetector.OnDoubleTapListener onDoubleTapListener;

    private PlayerContract.IPlayerView playerView;
    private PlayerContract.IPlayerPresenter playerManager;

    public PlayerGestureHelper(PlayerContract.IPlayerView playerView, PlayerContract.IPlayerPresenter playerManager) {

        this.playerView = playerView;
        this.playerManager = playerManager;
        init();
    }

    private void init() {
        onGestureListener = new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                firstTap = true;
                KLog.d("YH","OnGestureListener  pointerCount :  "+e.getPointerCount());
                // The size is read on every touch so that later ratios follow rotation or
                // resizing.
                Point size = playerView.getGestureRootWidthAndHeight();
                mWidth = size.x;
                mHeight = size.y;
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // With the screen lock on, scrolls are consumed without effect and firstTap stays
                // set.
                if(playerView.getScreenLockEnable()){
                    return true;
                }


                if (e1 == null || e2 == null) return false;
                float x1 = e1.getX();
                float y1 = e1.getY();

                float y2 = e2.getY();
                float x2 = e2.getX();

                if(firstTap){  //滑动开始，判断手势模式
                    // The per-step distances decide the mode: distanceX 5 and distanceY 3 give
                    // progress, and ties also go to progress.
                    if(Math.abs(distanceX) >= Math.abs(distanceY)){
                        curMode = PROGRESS_MODE;
                        curPosition = playerManager.getCurrentPosition();
                        endPosition = curPosition;
                        curDuration = playerManager.getDuration();
                    }else{
                        // A vertical drag starting in the right three sevenths sets volume and in
                        // the left three sevenths brightness; with width 700, x1 above 400 is
                        // volume and x1 below 300 is brightness.
                        if (x1 > mWidth * 4.0 / 7.0){
                            curMode = VOLUME_MODE;
                            maxVolume = playerView.getMaxVolume();
                            curVolume = playerView.getVolume();
                        }else if(x1 < mWidth * 3.0 / 7.0){
                            curMode = BRIGHTNESS_MODE;
                            curBrightness = playerView.getBrightness();

                            // A negative reading starts from 0.5, and a reading below 0.01 is
                            // raised to 0.01, the same floor the drag uses.
                            if(curBrightness < 0){
                                curBrightness = 0.5f;
                            }else if(curBrightness < 0.01f){
                                curBrightness = 0.01f;
                            }
                        }
                    }

                    playerView.onGestureModeChange(curMode);
                    firstTap = false;
                }

                if(curMode == PROGRESS_MODE){
                    float deltaStep;
                    // A full-width drag seeks four minutes for videos over a minute and one minute
                    // otherwise; with width 1000 and distanceX 10 on a long video, the step is
                    // 10/1000*240000 = 2400 ms.
                    if(curDuration > 60 * 1000){
                        //大于一分钟 则变化四分钟
                        deltaStep = distanceX / mWidth * 4 * 60 * 1000;

                    }else{
                        deltaStep = distanceX / mWidth * 60 * 1000;
                    }

                    // Steps where vertical motion dominates are ignored, so diagonal jitter does
                    // not seek.
                    if(Math.abs(distanceX) > Math.abs(distanceY)){

                        // distanceX is previous x minus current x, positive when moving left, so
                        // subtracting moves forward on a rightward drag.
                        endPosition = (int) (endPosition - deltaStep);
                        if(endPosition > curDuration){
                            endPosition = curDuration;
                        }else if(endPosition < 0){
                            endPosition = 0;
                        }
                        playerView.showOverLayout();
                        // The flag is true when the target is ahead of where the drag started.
                        playerView.setPosition(endPosition,endPosition > curPosition);
                    }

                }else if(curMode == VOLUME_MODE){  //音量控制
                    if(Math.abs(distanceY) > Math.abs(distanceX)){
                        // Uses total displacement from the touch start, not the step, against the
                        // saved volume, so a full-height upward drag adds maxVolume; with height
                        // 1000 and maxVolume 15, rising 200 px adds 3.
                        int newVolume = curVolume + (int) ((y1-y2) / mHeight * maxVolume);
                        if(newVolume > maxVolume){
                            newVolume = maxVolume;
                        }else if(newVolume < 0){
                            newVolume = 0;
                        }

                        // Integer percent of the range, e.g. 9*100/15 = 60.
                        int percent = newVolume*100 /maxVolume;
                        playerView.setVolume(newVolume,percent,true);
                    }
                }else if(curMode == BRIGHTNESS_MODE){
                    if(Math.abs(distanceY) > Math.abs(distanceX)){
                        // Like volume, measured from the touch start: a full-height drag changes
                        // brightness by 1.0, clamped to 0.01..1.
                        float newBrightness = curBrightness + (y1-y2) / mHeight;
                        if(newBrightness > 1){
                            newBrightness = 1;
                        }else if(newBrightness < 0.01f){
                            newBrightness = 0.01f;
                        }
                        playerView.setBrightness(newBrightness,true);
                    }



                }

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        };

        onDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Runs only once the detector is sure no second tap follows, so a double tap does
                // not also toggle the overlay.
                if(playerView.isOverLayoutShowing()){
                    playerView.hiddenOverLayout();
                }else{
                    playerView.showOverLayout();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {

                if(playerView.getScreenLockEnable()){
                    return true;
                }

                // When playerManager is a PlayerManager, isPaused is simply not playing, so each
                // double tap toggles pause.
                if (playerManager.isPlaying()){
                    playerView.showPauseView();
                    playerManager.pause();
                }else if (playerManager.isPaused()){
                    playerView.hiddenPauseView();
                    playerManager.start();
                }

                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        };

    }

    public int getCurMode() {
        return curMode;
    }

    public void setCurMode(int curMode) {
        this.curMode = curMode;
    }

    public GestureDetector.OnGestureListener getOnGestureListener() {
        return onGestureListener;
    }



    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return onDoubleTapListener;
    }



    /**
     * This helper never seeks; the caller reads this target after a progress drag to apply it.
     */
    public int getEndPosition() {
        return endPosition;
    }
}
