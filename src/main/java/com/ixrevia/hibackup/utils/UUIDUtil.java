/*
 * Produces a persistent device ID kept in SharedPreferences and in a hidden text file on external
 * storage. getMyUUID reads through getUuidFromPhone, which checks preferences first and then the
 * file when permission and mounted media allow. It writes any value it finds back to both stores.
 * When nothing is stored, it creates a random UUID and saves it if storage permission allows, or
 * else holds it only in a static field for the process lifetime.
 */
package com.ixrevia.hibackup.utils;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.logger.XLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class UUIDUtil {

    public static final String TAG = "uuid";
    private static final String SP_UUID = "uuid";
    /**
     * In-memory fallback used when nothing is stored and storage permission is missing; once set
     * it is reused for later calls, but it is lost when the process ends.
     */
    public static String NO_STORAGE_PERMISSION_UUID = "";
    /**
     * The leading dots hide the folder and file on the shared storage root.
     */
    public static String UUID_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.hibackup/.uuid/.uuid.txt";

    public static String getMyUUID(Context ctx) {

        String phone_uuid = getUuidFromPhone();
        XLog.i(TAG, "获取到phone_uuid : " + phone_uuid);

        String uuid;

        if (!TextUtils.isEmpty(phone_uuid)) {
            uuid = phone_uuid;

            // Writing the found value back keeps both stores in step: an ID read only from the
            // file is copied into preferences, and a deleted file is recreated.
            saveUUIDtoPhone(uuid);
            return uuid;
        } else {
            uuid = UUID.randomUUID().toString();
            XLog.i(TAG, "获取到phone_uuid为空，重新生成");
        }

        if (!hasStoragePermission()) {
            XLog.i(TAG, "没有存储权限，且获取到phone_uuid为空");
            // Only the first generated UUID is kept; later calls throw away their new random value
            // and return the cached one.
            if (TextUtils.isEmpty(NO_STORAGE_PERMISSION_UUID)) {
                XLog.i(TAG, "内存中UUID为空，重新生成");
                NO_STORAGE_PERMISSION_UUID = uuid;
            }

            XLog.i(TAG, "使用内存中的UUID");
            return NO_STORAGE_PERMISSION_UUID;
        } else {

            saveUUIDtoPhone(uuid);
            return uuid;
        }
    }

    private static void saveUUIDtoPhone(String uuid) {
        SharedPreferencesUtil.setParam(HSApplication.mContext, SP_UUID, uuid);
        saveUuidToSDcard(uuid, UUID_PATH);
    }

    private static String getUuidFromPhone() {

        // Preferences take priority, so a value there is returned without any permission or
        // storage check.
        String uuid = (String) SharedPreferencesUtil.getParam(HSApplication.mContext, SP_UUID, "");

        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        }

        boolean hasStorage;
        try {
            hasStorage = hasStoragePermission();
        } catch (Exception e) {
            XLog.e(e.toString());
            return "";
        }

        if (!hasStorage) {
            return "";
        }

        String stage = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(stage)) {
            try {
                File file = new File(UUID_PATH);
                if (file.exists()) {
                    FileInputStream inStream = new FileInputStream(file);
                    // The buffer is sized from available(), and the whole file content, untrimmed,
                    // becomes the ID.
                    byte[] buffer = new byte[inStream.available()];
                    inStream.read(buffer);
                    uuid = new String(buffer);
                    inStream.close();

                }

            } catch (Exception e) {
                XLog.i(TAG, "uuid读取失败：" + e.toString());
                e.printStackTrace();
            }
        }
        // Still "" when the file is missing, unreadable or storage is not mounted.
        return uuid;
    }

    private static void saveUuidToSDcard(String uuid, String path) {
        File file = new File(path);
        // Failures here are only logged, and the write below is still attempted.
        if (!file.exists()) {
            try {
                File parentFile = file.getParentFile();
                parentFile.mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                XLog.i(TAG, "生成uuid失败: " + path);
                e.printStackTrace();
            }
        }

        String stage = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(stage)) {
            try {
                // Opening without append replaces any earlier content with the new ID.
                FileOutputStream outStream = new FileOutputStream(file);
                outStream.write(uuid.getBytes());
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean hasStoragePermission() {
        // From Android 11, both all-files access and the write permission must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()
                    || !PermissionUtil.hasPermission(HSApplication.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                XLog.e("android 11 无所有文件访问权限");
                return false;
            }
        } else {
            if (!PermissionUtil.hasPermission(HSApplication.mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                XLog.e("无存储空间读写权限");
                return false;
            }
        }
        return true;
    }


    /**
     * 通过设备硬件信息，获得设备的唯一标识
     */
    private static String getUUIDBeforeAndroidQ(Context ctx) {
        String uuid = "";

        final TelephonyManager tm = (TelephonyManager) ctx.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        //可能需要获取权限 android.permission.READ_PHONE_STATE，若获取不到，通过 Settings.Secure.ANDROID_ID  来获取
        try {
            //android.permission.READ_PHONE_STATE
            final String tmDevice = "" + tm.getDeviceId();
            //android.permission.READ_PHONE_STATE
            final String tmSerial = "" + tm.getSimSerialNumber();
            final String androidId = "" + Settings.Secure.getString(ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            //获取Android系统里一个含有64位随机数字和字母的字符串, 在一般情况下，设备第一次启动时，应该产生一个唯一的字符串，但是偶尔也会有相同的情况
            long a = androidId.hashCode();
            // The device ID hash fills the upper 32 bits and the masked SIM serial hash the lower
            // 32; for example, hashes 1 and -1 give 0x00000001FFFFFFFF.
            long b = (long) tmDevice.hashCode() << 32;
            long c = tmSerial.hashCode() & 0xFFFFFFFFL;
            UUID deviceUuid = new UUID(a, b | c);
            uuid = deviceUuid.toString();
        } catch (Exception e) {
            // Any exception leaves the empty initial value as the result.
            e.printStackTrace();
        }
        return uuid;
    }
}
