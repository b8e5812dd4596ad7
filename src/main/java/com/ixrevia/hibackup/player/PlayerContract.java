/*
 * Declares the two sides of the player: IPlayerPresenter drives playback, and IPlayerView takes
 * the callbacks and on-screen requests sent back. AudioPlayerActivity implements IPlayerView and
 * reacts to onVideoPrepared, onError and onVideoCompleted.
 */
package com.ixrevia.hibackup.player;

import android.graphics.Point;

public class PlayerContract {

  interface IPlayerPresenter {

    void start();

    void pause();

    void stop();

    boolean isPaused();

    boolean isPlaying();

    void openVideo(String videoPath);

    /**
     * Takes a position in the same unit as getDuration and getCurrentPosition; the activity's seek
     * bar computes it by scaling getDuration by a 0–1000 progress.
     */
    void seekTo(int position);

    int getCurrentPosition();

    int getDuration();
  }

  interface IPlayerView {

    void showOverLayout();

    void hiddenOverLayout();

    boolean isOverLayoutShowing();

    int getVolume();

    float getBrightness();

    void setVolume(int newValue, int percent, boolean showProgressDialog);

    void setBrightness(float newValue, boolean showProgressDialog);

    void setPosition(int newPosition, boolean showProgressDialog);

    void onGestureModeChange(int mode);

    void showLoading();

    void hiddenLoading();

    void showPauseView();

    void hiddenPauseView();

    void onVideoPrepared();

    void onError(int what, int extra);

    void onVideoStateChange(int statusWhat, int duration);

    void onVideoCompleted(String path);

    int getMaxVolume();

    boolean getScreenLockEnable();

    Point getGestureRootWidthAndHeight();
  }
}
