/*
 * Utility methods for the backup app. They format byte counts and pretty-print JSON, write a
 * device-info JSON log, and read names and extensions from paths. They also open files in other
 * apps, build share intents, register images with MediaStore and pick a free file name in a
 * folder. Opening a file runs from openFile to getAllIntent to openOtherIntent: the extension
 * gives a MIME type, the path becomes a content URI, and each outside handler is offered in a
 * chooser. The only shared state is the indent unit used by formatJson.
 */
package com.ixrevia.hibackup.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.data.Constant;
import com.ixrevia.hibackup.data.HSFeedBackBean;
import com.ixrevia.hibackup.data.HSTypeResource;
import com.socks.library.KLog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

    /**
     * Indent unit for formatJson, repeated once per nesting level, so level 2 gives six spaces.
     */
    private static String SPACE = "   ";

    /**
     * Divides by 1024 once per step until the value is below 1024, then prints one decimal plus
     * the unit. For example, 1536 gives "1.5KB" and 3145728 gives "3.0MB".
     */
    public static String formatFromSizeByByte(float size) {
        String unit = "B";
        float value;
        DecimalFormat df = new DecimalFormat("0.0");
        // -1 is treated as an unknown size and gives an empty string rather than a number.
        if (size == -1) {
            return "";
        }

        if (size < 1024) {
            value = size;
        } else {
            size /= 1024;
            if (size < 1024) {
                value = size;
                unit = "KB";
            } else {
                size /= 1024;
                if (size < 1024) {
                    value = size;
                    unit = "MB";
                } else {
                    // Nothing goes above GB, so 2 TB prints as "2048.0GB".
                    value = size / 1024;
                    unit = "GB";
                }
            }
        }
        StringBuilder resultBuffer = new StringBuilder(df.format(value));
        resultBuffer.append(unit);
        return resultBuffer.toString();
    }

    /**
     * 获取app信息
     */
    public static PackageInfo getPackageInfo(Context context) {
        // Returns null when the package manager lookup throws, so callers must check for null
        // before reading fields.
        PackageInfo pi = null;
        try {
            PackageManager manager = context.getPackageManager();
            pi = manager.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }

    /**
     * Only writes when external storage reports MEDIA_MOUNTED. It builds the device-info bean,
     * turns it into indented JSON and writes it to Constant.ERROR_LOG under Constant.LOG_PATH. Any
     * exception is printed and swallowed. The method is synchronized so two callers cannot write
     * the same file at once.
     */
    public static synchronized void saveConnectError2File(String fileName, boolean appendCrash
            , boolean appendEventTest) {
        String now = ToolUtils.getNowDate("yyyy-MM-dd HH:mm:ss");
        if (Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {

            try {
                File dir = new File(Constant.LOG_PATH);
                // Creates the log folder and any missing parents before the file is opened,
                // because FileOutputStream fails when the parent folder is missing.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                File file = new File(dir, Constant.ERROR_LOG);

                HSFeedBackBean bean = write2HSFeedBackBean();
                String json = bean2Json(bean);

                // Opened without append, so each call replaces the previous log content.
                FileOutputStream fos = new FileOutputStream(file);

                fos.write(json.getBytes());
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills PhoneInfo with the app UUID, the phone model and the Android release string. Returns
     * null if any of these throws, and in that case no half-filled bean is returned.
     */
    public static HSFeedBackBean write2HSFeedBackBean() {
        HSFeedBackBean resultBean = null;
        try {
            HSFeedBackBean.PhoneInfo phoneInfo = new HSFeedBackBean.PhoneInfo();
            phoneInfo.setUUID(UUIDUtil.getMyUUID(HSApplication.mContext));
            phoneInfo.setPhoneName(ToolUtils.getPhoneModel());
            phoneInfo.setSystemVerion(Build.VERSION.RELEASE);

            resultBean = new HSFeedBackBean();
            resultBean.setPhoneInfo(phoneInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resultBean;
    }

    /**
     * Serializes with a new Gson and then reformats through jsonFormat. Returns null if either
     * step throws.
     */
    public static String bean2Json(Object bean) {
        String json = null;
        try {
            json = new Gson().toJson(bean);
            json = jsonFormat(json);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * An empty or null input gives null. Otherwise the JSON is indented and then some of its
     * escapes are undone.
     */
    static String jsonFormat(String jsonStr) {

        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        jsonStr = formatJson(jsonStr);
        return jsonStr.replace("\\n", "\n").replace("\\t", "\t")
                .replace("\\u0026", "&").replace("\\u003d", "=");
    }

    /**
     * Single pass over the characters that tracks nesting depth in level. Opening brackets add a
     * line break and one indent level, commas start a new line at the same level, and closing
     * brackets drop a level before they are written. For example, {"a":1} becomes "{", then "
     * \"a\":1" on the next line, then "}".
     */
    public static String formatJson(String jsonStr) {
        int level = 0;
        StringBuffer jsonForMatStr = new StringBuffer();
        for (int i = 0; i < jsonStr.length(); i++) {
            char c = jsonStr.charAt(i);
            switch (c) {
                case '{':
                case '[':
                    // An object or array that follows a colon is moved onto its own line at the
                    // current indent. The check needs i - 1 > 0, so the colon must sit at index 1
                    // or later.
                    if (i - 1 > 0 && jsonStr.charAt(i - 1) == ':') {
                        jsonForMatStr.append('\n');
                        jsonForMatStr.append(indent(level));
                    }
                    jsonForMatStr.append(c);
                    jsonForMatStr.append('\n');
                    level++;
                    jsonForMatStr.append(indent(level));
                    break;
                case ',':
                    jsonForMatStr.append(c);
                    jsonForMatStr.append('\n');
                    jsonForMatStr.append(indent(level));
                    break;
                case '}':
                case ']':
                    jsonForMatStr.append('\n');
                    level--;
                    jsonForMatStr.append(indent(level));
                    jsonForMatStr.append(c);
                    // A line break follows a closing bracket unless a comma comes next, because
                    // the comma writes its own line break. Nothing is added after the last
                    // character.
                    if (i + 1 < jsonStr.length() && jsonStr.charAt(i + 1) != ',')
                        jsonForMatStr.append('\n');
                    break;
                default:
                    jsonForMatStr.append(c);
                    break;
            }
        }

        return jsonForMatStr.toString();
    }

    /**
     * Builds level copies of SPACE. A zero or negative level gives an empty string.
     */
    private static String indent(int number) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < number; i++) {
            buffer.append(SPACE);
        }
        return buffer.toString();
    }

    /**
     * 判断文件是否存在
     */
    public static boolean isExists(String path) {
        // Returns false for a hidden file even when it exists, so hidden entries count as absent.
        File f = new File(path);
        if (f.exists() && !f.isHidden()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 通过路径获取文件名称
     */
    public static String getFileName(String path) {
        // Empty input and the root path both give "/".
        if (TextUtils.isEmpty(path))
            return "/";
        if (path.equals("/"))
            return "/";
        // One trailing slash is removed first, so "/a/b/" and "/a/b" both give "b". A path with no
        // slash comes back whole.
        boolean isEndBySep = String.valueOf(path.charAt(path.length() - 1)).equals("/");
        String name;
        if (isEndBySep)
            name = path.substring(0, path.length() - 1);
        else
            name = path;
        return name.substring(name.lastIndexOf("/") + 1);
    }

    /**
     * 打开文件
     */
    public static void openFile(Activity activity, String filePath, boolean isLocal) {
        // For local paths, filePath is a file system path checked with File.exists. Otherwise it
        // is parsed as a single-document URI. Both branches show a toast and stop when the target
        // is missing.
        File file = new File(filePath);
        String end;
        KLog.d("----filePath", "openFile: " + filePath);
        if (isLocal) {
            if (!file.exists()) {
                ToastUtil.showShortToast(R.string.file_not_exist);
                return;
            }
            // The extension is whatever follows the last dot, lowercased. A name with no dot uses
            // the whole lowercased name, which usually finds no MIME type.
            end = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
        } else {
            DocumentFile documentFile = DocumentFile.fromSingleUri(activity, Uri.parse(filePath));
            if (documentFile == null || !documentFile.exists()) {
                ToastUtil.showShortToast(R.string.file_not_exist);
                return;
            }
            end = documentFile.getName().substring(documentFile.getName().lastIndexOf(".") + 1).toLowerCase();
        }

        // getMimeTypeFromExtension returns null for unknown extensions, and the null type is
        // passed on to the intent unchanged.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        getAllIntent(activity, filePath, type, isLocal);
    }

    /**
     * 打开DocumentFile文件
     */
    public static void openFile(Activity activity, DocumentFile file) {
        String end;
        if (!file.exists()) {
            ToastUtil.showShortToast(R.string.file_not_exist);
            return;
        } else {
            end = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(end);
        getAllIntent(activity, file, type);
    }

    /**
     * 打开DocumentFile
     */
    public static void getAllIntent(Activity activity, DocumentFile documentFile, String type) {
        // Builds a generic VIEW intent with read permission on the document's own URI.
        // openOtherIntent uses it only to find matching handlers.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // 设置intent的Action属性
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = documentFile.getUri();
        intent.setDataAndType(uri, type);
        openOtherIntent(activity, intent, uri, type);
    }

    /**
     * 本地文件路径或DocumentFile的Uri打开
     */
    public static void getAllIntent(Activity activity, String filePath, String type,
                                    boolean isLocal) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        // 设置intent的Action属性
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri;
        // Local files must be exposed through the FileProvider authority declared for this app,
        // because other apps cannot read a raw file path. Non-local paths are already content
        // URIs.
        if (isLocal) {
            uri = FileProvider.getUriForFile(activity, "com.ixrevia.hibackup.fileProvider", new File(filePath));
        } else {
            DocumentFile documentFile = DocumentFile.fromSingleUri(activity, Uri.parse(filePath));
            uri = documentFile.getUri();
        }
        intent.setDataAndType(uri, type);
        openOtherIntent(activity, intent, uri, type);
    }

    /**
     * Asks the package manager which activities accept the VIEW intent. For each one it builds an
     * explicit LabeledIntent with the same URI and type plus read and write grants, and shows them
     * in a chooser. If no handler is left, it shows a toast instead of starting anything.
     */
    private static void openOtherIntent(Activity activity, Intent intent, Uri uri, String type) {
        List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(intent, 0);
        List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
        if (!resInfo.isEmpty()) {
            for (ResolveInfo ri : resInfo) {
                ActivityInfo activityInfo = ri.activityInfo;
                // Skips any handler whose package or class name contains "hibackup", so this app
                // is never offered as a way to open its own files.
                if (activityInfo.packageName.contains("hibackup")
                        || activityInfo.name.contains("hibackup")) {
                    continue;
                }
                Intent targeted = new Intent(Intent.ACTION_VIEW);
                targeted.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                targeted.setAction(Intent.ACTION_VIEW);
                targeted.setDataAndType(uri, type);
                targeted.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                targeted.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                targeted.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                LabeledIntent labeledIntent = new LabeledIntent(targeted,
                        activityInfo.packageName,
                        ri.loadLabel(activity.getPackageManager()),
                        ri.icon);
                intentList.add(labeledIntent);
            }
        }
        if (intentList.size() > 0) {
            // The first labeled intent becomes the chooser's main target, and the rest are passed
            // as EXTRA_INITIAL_INTENTS. It is removed from the list so it does not appear twice.
            Intent chooserIntent = Intent.createChooser(intentList.remove(0),
                    activity.getResources().getText(R.string.share_to));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(
                    new LabeledIntent[intentList.size()]));
            activity.startActivity(chooserIntent);
        } else {
            ToastUtil.showShortToast(R.string.no_app_to_open_file);
        }
    }

    public static Intent makeShareIntent(List<String> paths) {
        Intent intent = new Intent();
        String type = paths.size() != 0 ? FileUtil.getMimeType(paths.get(0)) : null;
        boolean allImages = true;
        // Installing an empty VmPolicy turns off StrictMode's file URI exposure check, so
        // Uri.fromFile can be shared below Q without a FileUriExposedException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (paths.size() > 1) {
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> imageUris = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                String itemType = FileUtil.getMimeType(paths.get(i));
                boolean isImage = itemType != null && itemType.contains("image");
                // allImages stays true only if every path's MIME type contains "image". For
                // example, one PDF among ten photos makes it false.
                allImages = allImages && isImage;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        // Images use a MediaStore URI, and a path whose lookup throws is left out of
                        // the list; other files go through FileProvider, as a single file does.
                        imageUris.add(isImage ? getImageContentUri(HSApplication.getContext(), new File(paths.get(i)))
                                : FileProvider.getUriForFile(HSApplication.getContext(), "com.ixrevia.hibackup.fileProvider", new File(paths.get(i))));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    imageUris.add(Uri.fromFile(new File(paths.get(i))));
                }
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            KLog.e("cym7", "多图分享的Uris:" + imageUris.toString());
        } else {
            intent.setAction(Intent.ACTION_SEND);

            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A video or an unknown type uses FileProvider. An image uses a MediaStore URI,
                // and if that lookup throws, uri stays null and EXTRA_STREAM is sent as null.
                if (type != null && type.contains("video/")) {
                    uri = FileProvider.getUriForFile(HSApplication.getContext(), "com.ixrevia.hibackup.fileProvider", new File(paths.get(0)));
                } else if (type != null && type.contains("image")) {
                    try {
                        uri = getImageContentUri(HSApplication.getContext(), new File(paths.get(0)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    uri = FileProvider.getUriForFile(HSApplication.getContext(), "com.ixrevia.hibackup.fileProvider", new File(paths.get(0)));
                }
            } else {
                uri = Uri.fromFile(new File(paths.get(0)));
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (uri != null)
                KLog.e("cym7", "单个分享的Uri:" + uri.toString());
        }
        if (type != null) {
            // 当前文件的type
            if (type.contains("image/")) {
                intent.setType("image/*");
            } else if (type.contains("audio/")) {
                intent.setType("*/*");
            } else {
                intent.setType(type);
            }
        } else {
            String extension = paths.get(0).substring(paths.get(0).lastIndexOf(".") + 1);
            if (HSTypeResource.get().isImageFile(extension)) {
                intent.setType("image/*");
            } else if (HSTypeResource.get().isVideoFile(extension)) {
                intent.setType("video/*");
            } else {
                intent.setType("*/*");
            }
        }
        if (paths.size() > 1) {
            intent.setType(allImages ? "image/*" : "*/*");
        }
        return intent;
    }

    /**
     * Returns null when the extension is empty or not known to MimeTypeMap.
     */
    public static String getMimeType(String fileName) {
        String extensionName = getExtensionName(fileName);
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        return mime.getMimeTypeFromExtension(extensionName);
    }

    public static Uri getImageContentUri(Context context, File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            Uri uri = Uri.withAppendedPath(baseUri, "" + id);
            cursor.close();
            return uri;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            if (imageFile.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * Asks the media scanner to index one path so galleries can see it. The completion callback is
     * empty, so the caller gets no signal when scanning ends.
     */
    public static void updateGallery(String path) {
        MediaScannerConnection.scanFile(HSApplication.mContext, new String[]{path}, null, (path1, uri) -> {

        });
    }

    /**
     * Returns the lowercased text after the last dot. Null, empty, no dot or a trailing dot give
     * "". For example, "A.JPG" gives "jpg" and "a." gives "".
     */
    public static String getExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length() - 1))) {
                return filename.substring(dot + 1).toLowerCase();
            }
        }
        return "";
    }

    /**
     * Returns name unchanged if it is free in parent. Otherwise it tries prefix(1).ext,
     * prefix(2).ext and so on until a name is free, so "a.txt" becomes "a(1).txt" if "a.txt"
     * exists. A name with no extension gets only the counter, as in "notes(1)".
     */
    public static String createNewFileName(String parent, String name) {
        String prefix = name;
        String subfix = "";
        int fileNum = 1;
        if (!TextUtils.isEmpty(name)) {
            if (name.contains(".")) {
                int lastIndex = name.lastIndexOf(".");
                if (lastIndex != -1) {
                    prefix = name.substring(0, lastIndex);
                    subfix = name.substring(lastIndex + 1);
                }
            }
        }

        File newFile = new File(parent, name);
        // Each retry builds the name again from the original prefix, so the counter replaces the
        // earlier suffix rather than stacking, giving "a(2).txt" and not "a(1)(2).txt".
        while (newFile.exists()) {
            if (TextUtils.isEmpty(subfix)) {
                name = MessageFormat.format("{0}({1})", prefix, fileNum);
                fileNum++;
            } else {
                name = MessageFormat.format("{0}({1}).{2}", prefix, fileNum, subfix);
                fileNum++;
            }
            newFile = new File(parent, name);
        }
        return name;
    }

    /**
     * Uses the same numbering as createNewFileName but returns the free File itself. There is no
     * empty-name guard here, so name must not be null.
     */
    public static File createNewFile(String parent, String name) {

        String subfix = "";
        int fileNum = 1;

        String prefix;
        // Splits on the last dot only, so "x.tar.gz" keeps "x.tar" as prefix and gives
        // "x.tar(1).gz". A leading dot, as in ".cfg", gives an empty prefix and "(1).cfg".
        int lastIndex = name.lastIndexOf(".");
        if (lastIndex != -1) {
            prefix = name.substring(0, lastIndex);
            subfix = name.substring(lastIndex + 1);
        } else {
            prefix = name;
        }


        File newFile = new File(parent, name);
        while (newFile.exists()) {
            if (subfix.length() == 0) {
                name = MessageFormat.format("{0}({1})", prefix, fileNum++);
            } else {
                name = MessageFormat.format("{0}({1}).{2}", prefix, fileNum++, subfix);
            }
            newFile = new File(parent, name);
        }
        return newFile;
    }
}
