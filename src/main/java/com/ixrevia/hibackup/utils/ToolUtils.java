/*
 * Static helpers shared across the app for byte-size and duration formatting, storage paths,
 * search-term highlighting, device and system-bar queries, storage-permission prompts, hashing and
 * network checks. The storage helpers chain together: getCacheDirectory asks
 * getExternalCacheDirectory first and falls back to getInternalCacheDirectory, and the external
 * lookup leans on getExternalStorageDirectory to find the shared-storage root. The size helpers
 * recurse through java.io or DocumentFile trees, and formatSize turns a byte total into a short
 * unit string. Several methods read the application context from HSApplication instead of taking
 * one, and isFastDoubleClick and isFastReceive share one static timestamp, so a call to either
 * changes what the other sees.
 */
package com.ixrevia.hibackup.utils;

import android.Manifest;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.logger.XLog;
import com.ixrevia.hibackup.network.server.InvalidUrlException;
import com.ixrevia.hibackup.saf.SAFHelper;
import com.socks.library.KLog;

import java.io.File;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import okhttp3.HttpUrl;

public class ToolUtils {
    private static final String NAVIGATION = "navigationBarBackground";
    public static String year;
    /**
     * Request codes for hasStoragePermission; each one picks which permission check runs and which
     * dialog is shown when it fails.
     */
    public static final int TYPE_ALL_STORAGE_PERMISSION = 0;
    public static final int TYPE_EXTERNAL_STORAGE_MANAGER = 1;
    public static final int TYPE_WRITE_EXTERNAL_STORAGE = 2;

    /**
     * Time in milliseconds of the last accepted event, shared by isFastDoubleClick and
     * isFastReceive; it starts at 0, so the first call is always accepted.
     */
    private static long lastClickTime;
    /**
     * Request code passed to startActivityForResult when the all-files-access settings screen is
     * opened, so the calling activity can spot that result when it returns.
     */
    public static final int STORAGE_PERMISSION_RESULTCODE = 66;

    /**
     * Directory kinds understood by the cache-directory helpers; any other string is used as a
     * subfolder name under the files directory.
     */
    public static final String TYPE_CACHE = "cache";
    public static final String TYPE_FILES = "files";
    public static final String TYPE_EXTERNAL = "external";
    /**
     * Placeholder returned by stringForTime for negative durations.
     */
    static final String DEFAULT_VIDEO_LENGTH = "--:--:--";

    /**
     * Divides by 1024 at most five times, moving up one unit each time, then prints one decimal
     * place. For example 1536000 bytes becomes 1500 KB, then about 1.46 MB, giving "1.5MB". The
     * tests are strictly greater than 1024, so exactly 1024 bytes stays "1024.0B". A null context
     * gives an empty string.
     */
    public static String formatSize(Context context, float fileSize) {

        if (null == context) {
            return "";
        }

        float value = fileSize;

        String unitString = "B";

        // Each step runs only if the value is still above 1024, so the unit climbs just as far as
        // needed, stopping at PB.
        if (value > 1024) {
            value = value / 1024;
            unitString = "KB";
        }

        if (value > 1024) {
            value = value / 1024;
            unitString = "MB";
        }

        if (value > 1024) {
            value = value / 1024;
            unitString = "GB";
        }

        if (value > 1024) {
            value = value / 1024;
            unitString = "TB";
        }

        if (value > 1024) {
            value = value / 1024;
            unitString = "PB";
        }

        String sizeString = "";
        // Every branch uses the same one-decimal pattern with Locale.US, so the decimal separator
        // is always a dot whatever the device locale.
        if (value < 1) {
            sizeString = String.format(Locale.US, "%.1f", value);
        } else if (value < 10) {
            sizeString = String.format(Locale.US, "%.1f", value);
        } else if (value < 100) {
            sizeString = String.format(Locale.US, "%.1f", value);
        } else {
            sizeString = String.format(Locale.US, "%.1f", value);
        }

        return sizeString + unitString;
    }

    /**
     * Returns a copy of sourceStr where every case-insensitive occurrence of searchStr is colored
     * with the color resource colorId. The search text is escaped first, so it is matched
     * literally and not as a regex. A bad pattern is caught and the unstyled text is returned.
     */
    public static SpannableStringBuilder signKeyWordTextView(Context context, String sourceStr,
                                                             String searchStr, int colorId) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(sourceStr);

        // The "(?i)" prefix makes the match case-insensitive, so searching "abc" also colors
        // "ABC".
        String regEx = "(?i)" + escapeExprSpecialWord(searchStr);

        int color = context.getResources().getColor(colorId);

        if (!TextUtils.isEmpty(sourceStr) && !TextUtils.isEmpty(regEx)) {
            try {
                Pattern p = Pattern.compile(regEx);
                Matcher m = p.matcher(sourceStr);
                while (m.find()) {
                    int start = m.start();
                    int end = m.end();
                    // A fresh ForegroundColorSpan is needed for each match, because setting the
                    // same span object again moves it instead of adding a second one. The matcher
                    // does not return overlapping matches, so "aa" in "aaa" is colored once.
                    spannableStringBuilder.setSpan(new ForegroundColorSpan(color), start,
                        end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return spannableStringBuilder;
    }

    /**
     * Puts a backslash before every regex metacharacter so the keyword matches literally, e.g.
     * "a.b" becomes "a\.b" and "(1+1)" becomes "\(1\+1\)". Null or empty input comes back
     * unchanged.
     */
    public static String escapeExprSpecialWord(String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            // The backslash must come first: if it were escaped last, it would double the
            // backslashes already added for the other characters.
            String[] fbsArr = { "\\", "$", "(", ")", "*", "+", ".", "[", "]", "?", "^",
                "{", "}", "|" };
            for (String key : fbsArr) {
                if (keyword.contains(key)) {
                    keyword = keyword.replace(key, "\\" + key);
                }
            }
        }
        return keyword;
    }

    /**
     * Fades the view background from the translucent white color to the normal background color
     * over 500 ms. ArgbEvaluator interpolates each color channel separately, so the fade goes
     * through real in-between colors instead of jumping through integer values.
     */
    public static void itemBgAnim(View view) {
        ObjectAnimator animator = ObjectAnimator
            .ofArgb(view, "backgroundColor", new int[] {
                HSApplication.mContext.getResources().getColor(R.color.translucent_white_10),
                HSApplication.mContext.getResources().getColor(R.color.back_ground)
            });
        animator.setDuration(500);
        animator.setEvaluator(new ArgbEvaluator());
        animator.start();
    }

    public static String getPhoneName() {
        return Build.MODEL;
    }

    public static String getPhoneBrand() {
        // Logs the brand each time it is read.
        KLog.d("phone", Build.BRAND);
        return Build.BRAND;
    }

    /**
     * Sums the file lengths under a directory recursively as a float. A directory whose listing is
     * null, such as one that can't be read, adds 0. Exceptions are caught inside, so the throws
     * clause never fires from this body.
     */
    private static float getFolderSize(File file) throws Exception {
        float size = 0;
        try {
            File[] fileList = file.listFiles();
            if (fileList != null && fileList.length > 0) {
                for (File itemFile : fileList) {
                    size = size + (itemFile.isDirectory() ? getFolderSize(itemFile) : itemFile.length());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return size;
    }

    /**
     * Same recursive sum through a Storage Access Framework tree in exact long bytes. Each
     * directory level, nested ones too, logs its own start and elapsed time. On an exception the
     * bytes counted so far at that level are returned.
     */
    public static long getDocumentFolderSize(DocumentFile file) {
        long size = 0;
        try {
            XLog.d(SAFHelper.TAG, "start calulate");
            long startTime = System.currentTimeMillis();
            DocumentFile[] fileList = file.listFiles();
            if (fileList.length > 0) {
                for (DocumentFile itemFile : fileList) {
                    size = size + (itemFile.isDirectory() ? ToolUtils.getDocumentFolderSize(itemFile)
                        : itemFile.length());
                }

            }
            long endTime = System.currentTimeMillis();
            XLog.d(SAFHelper.TAG, "cost time: " + (endTime - startTime));
        } catch (Exception e) {
            e.printStackTrace();
            XLog.d(SAFHelper.TAG, "error: " + e.toString());
        }

        return size;
    }

    /**
     * Counts only the direct entries of the folder, subfolders included as one each, without
     * recursing. Empty paths, non-directories and unreadable folders give 0.
     */
    public static int getFolderFileCount(String folderPath) {
        try {
            if (TextUtils.isEmpty(folderPath)) {
                return 0;
            }

            File directory = new File(folderPath);
            if (directory.isDirectory()) {
                File[] files = directory.listFiles();
                if (files != null) {
                    return files.length;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Resolves a directory of the given kind in the application context, preferring external
     * storage and falling back to internal storage when the external lookup returns null. It tries
     * to create the directory if missing; a failed mkdirs is only logged, so the returned path may
     * not exist yet.
     */
    public static String getCacheDirectory(String type) {
        Context context = HSApplication.mContext;
        File dataDir = getExternalCacheDirectory(context, type);
        if (dataDir == null) {
            dataDir = getInternalCacheDirectory(context, type);
        }

        if (dataDir == null) {
            KLog.e("getCacheDirectory", "getCacheDirectory fail ,the reason is mobile phone unknown exception !");
        } else {
            if (!dataDir.exists()) {
                if (!dataDir.mkdirs()) {
                    KLog.e("getCacheDirectory", "getCacheDirectory fail ,the reason is make directory fail !");
                }
            }
        }

        return dataDir.getAbsolutePath();
    }

    /**
     * Returns null without trying anything when external storage is not mounted. Otherwise it asks
     * the context for the directory of the given kind, and if that is null it builds the usual
     * Android/data/<package> path under the storage root. For example, type "logs" falls back to
     * <root>/Android/data/<package>/files/logs.
     */
    public static File getExternalCacheDirectory(Context context, String type) {
        File dataDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            switch (type) {
                case TYPE_CACHE:
                    dataDir = context.getExternalCacheDir();
                    break;
                case TYPE_FILES:
                    dataDir = context.getExternalFilesDir("");
                    break;
                case TYPE_EXTERNAL:
                    dataDir = getExternalStorageDirectory(context);
                    break;
                default:
                    dataDir = context.getExternalFilesDir(type);
                    break;
            }

            if (dataDir == null) {
                switch (type) {
                    case TYPE_FILES:
                        dataDir = new File(getExternalStorageDirectory(context),
                            "Android/data/" + context.getPackageName() + "/files/");
                        break;
                    case TYPE_CACHE:
                        dataDir = new File(getExternalStorageDirectory(context),
                            "Android/data/" + context.getPackageName() + "/cache/");
                        break;
                    case TYPE_EXTERNAL:
                        dataDir = getExternalStorageDirectory(context);
                        break;
                    default:
                        dataDir = new File(getExternalStorageDirectory(context),
                            "Android/data/" + context.getPackageName() + "/files/" + type);
                        break;
                }
            }

            // Creation is attempted here so callers get a usable folder; failure is only logged
            // and the File is still returned.
            if (dataDir == null) {
                KLog.e("getExternalDirectory", "getExternalDirectory fail ,the reason is sdCard unknown exception !");
            } else {
                if (!dataDir.exists()) {
                    if (!dataDir.mkdirs()) {
                        KLog.e("getExternalDirectory", "getExternalDirectory fail ,the reason is make directory fail !");
                    }
                }
            }

        } else {
            KLog.e("getExternalDirectory",
                "getExternalDirectory fail ," + "the reason is sdCard nonexistence or sdCard mount fail !");
        }
        return dataDir;
    }

    /**
     * Maps the kind onto internal app storage: TYPE_EXTERNAL maps to the system data directory,
     * and unknown kinds become a subfolder of the internal files directory.
     */
    public static File getInternalCacheDirectory(Context context, String type) {
        File appDir;
        switch (type) {
            case TYPE_FILES:
                appDir = context.getFilesDir();
                break;
            case TYPE_CACHE:
                appDir = context.getCacheDir();
                break;
            case TYPE_EXTERNAL:
                appDir = Environment.getDataDirectory();
                break;
            default:
                appDir = new File(context.getFilesDir(), type);
                break;
        }

        if (!appDir.exists()) {
            if (!appDir.mkdirs()) {
                KLog.e("getInternalDirectory", "getInternalDirectory fail ,the reason is make directory fail !");
            }
        }

        return appDir;
    }

    /**
     * Finds the shared-storage root by starting at the app's external files directory and walking
     * up parents until the path no longer contains "/Android". For example
     * /storage/emulated/0/Android/data/pkg/files steps up to /storage/emulated/0. requireNonNull
     * throws NullPointerException if there is no external files directory or the walk runs out of
     * parents.
     */
    public static File getExternalStorageDirectory(Context context) {
        File mediaFile = context.getExternalFilesDir(null);
        do {
            mediaFile = Objects.requireNonNull(mediaFile).getParentFile();
        } while (Objects.requireNonNull(mediaFile).getAbsolutePath().contains("/Android"));

        String path = Objects.requireNonNull(mediaFile).getAbsolutePath();
        KLog.e(mediaFile.getAbsolutePath() + " " + path);

        return mediaFile;
    }

    /**
     * Returns the lowercased text after the last dot, so "Photo.JPG" gives "jpg" and "a.tar.gz"
     * gives "gz". A name with no dot gives null, and a trailing dot gives an empty string.
     */
    public static String getExtraName(String fileName) {
        int index = fileName.lastIndexOf(".");
        if (index < 0) {
            return null;
        }

        index = index + 1;
        return fileName.substring(index).toLowerCase();
    }

    /**
     * Builds a sort key from only the first character of the trimmed input: its first lowercase
     * pinyin reading without tone, with ü written as v. For example, an input starting with 北
     * gives "bei". If that fails or gives nothing, as for empty input, the key is "0" plus the
     * whole original string lowercased, so "Apple" gives "0apple".
     */
    public static String getPingYin(String inputString) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);// 小写
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);// 不带声调
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        char[] input = inputString.trim().toCharArray();
        String output = "";

        try {
            // Only the first reading of the first character is used, so the rest of the string
            // never affects the result.
            output += PinyinHelper.toHanyuPinyinStringArray(input[0], format)[0];

        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        if (output == null || (output != null && output.length() == 0)) {
            output += "0";
            output += inputString;
            output = output.toLowerCase();
        }
        return output;
    }

    /**
     * Starts from DensityUtil.dip2px(context, 44) and replaces it with the platform's
     * status_bar_height dimension when that resource exists.
     */
    public static int getStatusBarHeight(Context context) {

        int result = DensityUtil.dip2px(context, 44);
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns 0 when hasNavBar says there is no navigation bar. Otherwise it reads the platform's
     * navigation_bar_height in pixels, still 0 if that resource is missing.
     */
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        if (hasNavBar(context)) {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = res.getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Uses the platform config_showNavigationBar flag when it exists. The qemu.hw.mainkeys system
     * property overrides it: "1" forces no bar and "0" forces a bar. Without the flag, a bar is
     * assumed exactly when the device has no permanent menu key.
     */
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            String sNavBarOverride = getNavBarOverride();
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else {
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    /**
     * Reads a system property through reflection on the hidden android.os.SystemProperties class.
     * Any failure, including reflection being blocked, is swallowed and gives null, which
     * hasNavBar treats as no override.
     */
    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method m = c.getDeclaredMethod("get", String.class);
            m.setAccessible(true);
            sNavBarOverride = (String)m.invoke(null, "qemu.hw.mainkeys");
        } catch (Throwable e) {
        }
        return sNavBarOverride;
    }

    /**
     * Formats the recursive size of the folder; an exception from the size walk gives an empty
     * string.
     */
    public static String getCacheSize(Context context, File cacheFile) {
        String cacheSize;
        try {
            cacheSize = formatSize(context, getFolderSize(cacheFile));
        } catch (Exception e) {
            cacheSize = "";
            KLog.e("cache", e.toString());
        }
        return cacheSize;
    }

    /**
     * Glide needs clearMemory on the main thread and clearDiskCache off it, so the memory cache is
     * cleared right away and the disk cache on a new thread. The disk clear may still be running
     * when this method returns.
     */
    public static void clearImageAllCache(Context context) {
        Glide.get(context).clearMemory();
        new Thread() {
            @Override
            public void run() {
                super.run();
                Glide.get(context).clearDiskCache();
            }
        }.start();
    }

    /**
     * Walks the tree depth first, deleting only non-directory entries. Directories, including
     * filePath itself, are emptied but never removed. Any exception, such as a null listing, stops
     * the walk at that point and is logged.
     */
    public static void deleteFolderFile(String filePath, boolean deleteThisPath) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File file = new File(filePath);
                if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    for (File itemFile : files) {
                        deleteFolderFile(itemFile.getAbsolutePath(), true);
                    }
                }
                if (deleteThisPath) {
                    if (!file.isDirectory()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                KLog.e("delete", e.toString());
            }
        }
    }

    /**
     * Builds a feedback file name from the current local time with the pattern
     * yyyy-MM-dd-HH-mm-ss, e.g. "fd-<timestamp>.log" or ".zip". Any other report type always gives
     * the fixed name "temp.log", so those files overwrite each other.
     */
    public static String getLogName(Constant.ReportType type) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        Date date = new Date(System.currentTimeMillis());
        switch (type) {
            case FEEDBACK:
                return "fd-" + formatter.format(date) + ".log";
            case FEEDBACK_ZIP:
                return "fd-" + formatter.format(date) + ".zip";
            default:
                return "temp.log";
        }
    }

    /**
     * Formats the current time with the given SimpleDateFormat pattern in the device's default
     * locale; a bad pattern throws IllegalArgumentException.
     */
    public static String getNowDate(String pattern) {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
        return sdf.format(d);
    }

    /**
     * Returns true for a call within 1000 ms of the last accepted one. Rejected calls don't move
     * the timestamp, so steady fast tapping is always measured from the last accepted tap.
     * Math.abs also treats a clock that moved back by under a second as too fast.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = Math.abs(time - lastClickTime);
        if (timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Same throttle with a caller-chosen window in milliseconds. It shares lastClickTime with
     * isFastDoubleClick, so an accepted call here can make the next click check report true.
     */
    public static boolean isFastReceive(int mt) {
        long time = System.currentTimeMillis();
        long timeD = Math.abs(time - lastClickTime);
        if (timeD < mt) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Returns true only when the storage access chosen by type is already granted. When it isn't,
     * it shows a dialog if the activity is still alive and returns false right away without
     * waiting for the user. An unknown type returns true.
     */
    public static boolean hasStoragePermission(final Activity context, int type) {
        switch (type) {
            // Needs only the WRITE_EXTERNAL_STORAGE runtime permission; the dialog just explains
            // the need and closes on confirm.
            case TYPE_WRITE_EXTERNAL_STORAGE:
                if (!PermissionUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (context != null && !context.isFinishing() && !context.isDestroyed()) {
                        try {
                            DialogUtil.showOneButtonDialog(context,
                                context.getString(R.string.get_storage_permission_Android_10), "",
                                context.getString(R.string.confirm), v -> {
                                    if (DialogUtil.dialog != null) {
                                        DialogUtil.dialog.dismiss();
                                    }
                                });
                        } catch (Exception e) {
                            KLog.e(e.toString());
                        }
                    }

                    return false;
                }
                break;
            // From Android 11 this needs all-files access; confirming the dialog opens that
            // settings screen with STORAGE_PERMISSION_RESULTCODE. Older versions fall back to the
            // WRITE_EXTERNAL_STORAGE check.
            case TYPE_EXTERNAL_STORAGE_MANAGER:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (!Environment.isExternalStorageManager()) {
                        if (context != null && !context.isFinishing() && !context.isDestroyed()) {
                            try {
                                DialogUtil.confirmMessage(context, 0,
                                    R.string.get_storage_permission_Android_11, ((dialog, which) -> {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                        context.startActivityForResult(intent, STORAGE_PERMISSION_RESULTCODE);

                                        dialog.dismiss();
                                    }));
                            } catch (Exception e) {
                                KLog.e(e.toString());
                            }
                        }
                        return false;
                    }
                } else {
                    if (!PermissionUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (context != null && !context.isFinishing() && !context.isDestroyed()) {
                            try {
                                DialogUtil.showOneButtonDialog(context,
                                    context.getString(R.string.get_storage_permission_Android_10), "",
                                    context.getString(R.string.confirm), v -> {
                                        if (DialogUtil.dialog != null) {
                                            DialogUtil.dialog.dismiss();
                                        }
                                    });
                            } catch (Exception e) {
                                KLog.e(e.toString());
                            }
                        }
                        return false;
                    }
                }
                break;
            // On Android 11 and later with no all-files access, it prompts for that. In every
            // other case, including Android 11 with access already granted, it also checks
            // WRITE_EXTERNAL_STORAGE.
            case TYPE_ALL_STORAGE_PERMISSION:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    && !Environment.isExternalStorageManager()) {
                    if (context != null && !context.isFinishing() && !context.isDestroyed()) {
                        try {
                            DialogUtil.confirmMessage(context, 0,
                                R.string.get_storage_permission_Android_11, ((dialog, which) -> {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                                    context.startActivityForResult(intent, STORAGE_PERMISSION_RESULTCODE);

                                    dialog.dismiss();
                                }));
                        } catch (Exception e) {
                            KLog.e(e.toString());
                        }
                    }

                    return false;
                } else {
                    if (!PermissionUtil.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (context != null && !context.isFinishing() && !context.isDestroyed()) {
                            try {
                                DialogUtil.showOneButtonDialog(context,
                                    context.getString(R.string.get_storage_permission_Android_10), "",
                                    context.getString(R.string.confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (DialogUtil.dialog != null) {
                                                DialogUtil.dialog.dismiss();
                                            }
                                        }
                                    });
                            } catch (Exception e) {
                                KLog.e(e.toString());
                            }
                        }

                        return false;
                    }
                }
                break;
        }
        return true;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads the UMENG_CHANNEL value from the application's manifest meta-data; if the package
     * lookup fails it returns an empty string.
     */
    public static String getChannel() {
        try {
            ApplicationInfo appInfo = HSApplication.mContext.getPackageManager().getApplicationInfo(HSApplication.mContext
                .getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            return bundle.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Any exception while reading package info gives an empty string.
     */
    public static String getAppVersion() {
        String version;
        try {
            PackageInfo info = FileUtil.getPackageInfo(HSApplication.getContext()); //通过Context关联工具类获取
            version = info.versionName;

        } catch (Exception e) {
            version = "";
        }

        return version;
    }

    /**
     * The character class matches spaces and apostrophes, so each run of them becomes one
     * underscore, e.g. "Pixel 7  Pro" gives "Pixel_7_Pro". The trim runs afterwards, so leading or
     * trailing runs stay as underscores.
     */
    public static String getPhoneModel() {
        String phoneModel = Build.MODEL;
        Pattern p = Pattern.compile("[' ']+");
        Matcher m = p.matcher(phoneModel);
        phoneModel = m.replaceAll("_");
        return phoneModel.trim();
    }

    /**
     * Drops the milliseconds and shows hours only when there is at least one. For example 3725000
     * ms is 3725 s, so seconds 5, minutes 62 % 60 = 2 and hours 1 give "01:02:05", while 125000 ms
     * gives "02:05".
     */
    public static String stringForTime(long timeMs) {
        if (timeMs < 0) {
            return DEFAULT_VIDEO_LENGTH;
        }
        int totalSeconds = (int)(timeMs / 1000);

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        Formatter mFormatter = new Formatter(new StringBuilder(), Locale.getDefault());

        if (hours > 0) {
            return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Formats the epoch milliseconds in the device's default time zone and locale with the given
     * pattern.
     */
    public static String formatTime(long milliseconds, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(new Date(milliseconds));
    }

    /**
     * HttpUrl.parse returns null for text that isn't a valid http or https URL; that case is
     * turned into InvalidUrlException, so callers never get null.
     */
    public static HttpUrl checkUrl(String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            throw new InvalidUrlException(url);
        }
        return httpUrl;
    }

    public static <T> T checkNotNull(T t, String message) {
        if (t == null) {
            throw new NullPointerException(message);
        }
        return t;
    }

    /**
     * Used bytes of shared storage, found as block size times the blocks not available to apps.
     * For example 4096-byte blocks with 1000 total and 250 available give 4096 * 750 = 3072000
     * bytes. Reserved blocks count as used.
     */
    public static long getLocalUsedCapacity() {
        long blockSize;
        long availableBlocks;
        long blockCount;
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        blockSize = statFs.getBlockSize();
        availableBlocks = statFs.getAvailableBlocks();
        blockCount = statFs.getBlockCount();
        return blockSize * (blockCount - availableBlocks);
    }

    /**
     * MD5 of "android", the device UUID and the current milliseconds, as 32 lowercase hex
     * characters; two calls in the same millisecond give the same id.
     */
    public static String getMsgId() {
        long timestamp = System.currentTimeMillis();
        return md5Encrypt("android" + UUIDUtil.getMyUUID(HSApplication.getContext()) + timestamp);
    }

    /**
     * Hashes the string's bytes in the platform default charset and writes each digest byte as two
     * lowercase hex digits, so the 16-byte digest becomes 32 characters. It returns null if
     * hashing throws.
     */
    public static String md5Encrypt(String string) {
        char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };
        try {
            byte[] btInput = string.getBytes();
            MessageDigest mdInstance = MessageDigest.getInstance("MD5");
            mdInstance.update(btInput);
            byte[] md = mdInstance.digest();
            int j = md.length;
            char[] str = new char[j * 2];
            int index = 0;
            for (byte oneByte : md) {
                // The high nibble is shifted down and masked; masking with 0xf drops the sign bits
                // that appear when a byte is widened to int. For example byte 0xA7 gives 'a' then
                // '7'.
                str[index++] = hexDigits[oneByte >>> 4 & 0xf];
                str[index++] = hexDigits[oneByte & 0xf];
            }
            return new String(str);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true only when a context is given, the connectivity service exists and the active
     * network reports itself available. Any exception while querying gives false.
     */
    public static boolean isConnectNetwork(Context context) {
        boolean netState = false;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info;
            try {
                info = manager.getActiveNetworkInfo();
                if (info != null) {
                    netState = manager.getActiveNetworkInfo().isAvailable();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return netState;
    }
}
