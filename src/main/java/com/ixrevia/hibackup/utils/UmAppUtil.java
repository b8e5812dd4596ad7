/*
 * Sends analytics events through MobclickAgent for the privacy, about-us and feedback screens,
 * using the application context. Each method wraps the caller's string in a one-entry map and
 * differs from the others only by its event ID.
 */
package com.ixrevia.hibackup.utils;

import com.ixrevia.hibackup.application.HSApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 友盟上报工具类
 */
public class UmAppUtil {
    /**
     * 隐私政策
     */
    public static void onPrivacyEvent(String privacyOrUserAgree) {
        Map<String, String> map = new HashMap<>();
        // The caller's string is stored unchanged under the single key position, which is the
        // event's only attribute.
        map.put("position", privacyOrUserAgree);
        MobclickAgent.onEvent(HSApplication.mContext, "UMID_privacy", map);
    }

    /**
     * 关于我们
     */
    public static void onAboutUsEvent(String function) {
        Map<String, String> map = new HashMap<>();
        map.put("position", function);
        MobclickAgent.onEvent(HSApplication.mContext, "UMID_aboutUs", map);
    }

    /**
     * 反馈
     */
    public static void feedBackEvent(String feedBackEvent){
        Map<String, String> map = new HashMap<String, String>();
        map.put("position", feedBackEvent);
        MobclickAgent.onEvent(HSApplication.mContext, "UMID_feedBack", map);
    }
}
