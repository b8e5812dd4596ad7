/*
 * Reports screen-on, screen-off and unlock broadcasts to a single ScreenStateListener. register
 * keeps the listener (a null argument keeps the previous one) and registers the receiver for the
 * three actions. unregister removes the receiver and nulls it, so the object cannot be registered
 * again afterwards.
 */
package com.ixrevia.hibackup.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public class HSScreenStateListener {
    private  Context mContext;
    private  ScreenBroadcastReceiver receiver;
    private ScreenStateListener mScreenStateListener;

    public HSScreenStateListener(Context c) {
        this.mContext = c;
        this.receiver = new ScreenBroadcastReceiver();
    }

    public void register(ScreenStateListener listener) {
        if (listener != null) {
            mScreenStateListener = listener;
        }
        if (receiver != null) {
            final IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
            // The new Handler binds to the looper of the thread that calls register, and onReceive
            // runs on that thread.
            mContext.registerReceiver(receiver, screenStateFilter, "", new Handler());
        }
    }

    public void unregister() {
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
            receiver = null;
        }
    }


    private class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (mScreenStateListener != null) {
                    mScreenStateListener.onScreenOn();
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (mScreenStateListener != null) {
                    mScreenStateListener.onScreenOff();
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (mScreenStateListener != null) {
                    mScreenStateListener.onUserPresent();
                }
            }
        }

    }

    public interface ScreenStateListener {
        //屏幕打开
        void onScreenOn();

        //屏幕关闭
        void onScreenOff();

        void onUserPresent();
    }
}
