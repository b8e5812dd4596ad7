/*
 * Application entry point that keeps process-wide statics: the application context, the instance
 * itself, a main-thread Handler and the shared play list. onCreate records these, sets up
 * ToastUtil and registers ActivityLifeCycle. ActivityLifeCycle tracks every activity that has been
 * created and not yet destroyed, and the one most recently resumed. quitApp finishes every tracked
 * activity through that list. initSDK starts the crash reporter and sets isInitSDK.
 */
package com.ixrevia.hibackup.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixrevia.hibackup.data.HSFileItem;
import com.ixrevia.hibackup.utils.ToastUtil;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;

public class HSApplication extends Application {
    @SuppressLint("StaticFieldLeak")
    public static Context mContext;
    private static HSApplication instance;
    public static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Play list handed to the audio/video players, which copy it with the "index" extra.
     */
    public static List<HSFileItem> fileItems = new ArrayList<>();
    public static boolean isInitSDK = false;
    public static boolean showStoragePermissionDialog = false;
    public final ActivityLifeCycle lifeCycle = new ActivityLifeCycle();

    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics are set before anything else in onCreate, so whatever onCreate starts
        // afterwards can already reach them.
        instance = this;
        mContext = getApplicationContext();
        ToastUtil.init(this, true);
        registerActivityLifecycleCallbacks(lifeCycle);
        // Third-party SDKs start in initSDK, called only once the user has agreed to the privacy policy.
    }

    public static Context getContext() {
        return mContext;
    }

    public static HSApplication getInstance() {
        return instance;
    }

    /**
     * Starts the crash reporter; its app id comes from the BUGLY_APPID meta-data of the manifest.
     */
    public void initSDK() {
        CrashReport.initCrashReport(getApplicationContext());
        isInitSDK = true;
    }

    public void quitApp() {
        lifeCycle.finishAll();
    }

    /**
     * Tracks the open activities and the one currently resumed.
     */
    public static class ActivityLifeCycle implements ActivityLifecycleCallbacks {
        private final List<Activity> activities = new ArrayList<>();
        private Activity topActivity;

        public Activity getTopActivity() {
            return topActivity;
        }

        void finishAll() {
            // Loops over a copy, because onActivityDestroyed removes entries from activities and
            // must not change the list being iterated.
            for (Activity activity : new ArrayList<>(activities)) {
                activity.finish();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // topActivity is null between a pause and the next resume, for example while one
            // screen hands over to another, so getTopActivity may return null.
            topActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Clears the field only when the paused screen is the recorded one, so a late pause of
            // another screen does not wipe the current top.
            if (topActivity == activity) topActivity = null;
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }
    }
}
