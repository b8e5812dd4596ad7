package com.ixrevia.hibackup.saf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.logger.XLog;
import com.ixrevia.hibackup.utils.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The USB drives (removable volumes other than the SD card) and their SAF tree access.
 */
public class SAFHelper {
    public static final String TAG = "SAFHelper";

    public static ArrayList<USBState> usbList = new ArrayList<>();

    public static class USBState {
        /**
         * The volume UUID. It appears in the volume's paths and tree URIs, and keys its saved
         * tree URI.
         */
        public String name;
        public String path;
        private String disPlayName;
        /**
         * The granted tree root; null until access is granted.
         */
        public DocumentFile rootUri;
        public long usedSpace;
        public long totalSpace;
        public long freeSpace;

        public String getDisPlayName() {
            return disPlayName;
        }
    }

    /**
     * Mounted USB volumes. A volume keeps its tree root when a persisted grant for it exists.
     */
    public static ArrayList<USBState> queryWithStorageManager(Context context) {
        ArrayList<USBState> list = new ArrayList<>();
        List<UriPermission> permissions = context.getContentResolver().getPersistedUriPermissions();
        for (StorageVolume volume : getUsbVolumes(context)) {
            if (!Environment.MEDIA_MOUNTED.equals(volume.getState()) || volume.getUuid() == null) {
                continue;
            }
            USBState state = new USBState();
            state.name = volume.getUuid();
            state.path = getVolumePath(volume);
            state.disPlayName = volume.getDescription(context);
            for (UriPermission permission : permissions) {
                if (permission.isWritePermission() && permission.getUri().toString().contains(state.name)) {
                    state.rootUri = DocumentFile.fromTreeUri(context, permission.getUri());
                    break;
                }
            }
            list.add(state);
        }
        XLog.i(TAG, "queryWithStorageManager : " + list.size());
        return list;
    }

    /**
     * The number of USB volumes the system lists, mounted or not yet.
     */
    public static int getUsbVolumeCount() {
        return getUsbVolumes(HSApplication.mContext).size();
    }

    private static List<StorageVolume> getUsbVolumes(Context context) {
        List<StorageVolume> volumes = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return volumes;
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : sm.getStorageVolumes()) {
            String path = getVolumePath(volume);
            if (volume.isPrimary() || !volume.isRemovable()
                    || (!TextUtils.isEmpty(StorageHelper.TFCARD) && StorageHelper.TFCARD.equals(path))) {
                continue;
            }
            volumes.add(volume);
        }
        return volumes;
    }

    private static String getVolumePath(StorageVolume volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File dir = volume.getDirectory();
            return dir == null ? null : dir.getAbsolutePath();
        }
        try {
            return (String) StorageVolume.class.getMethod("getPath").invoke(volume);
        } catch (Exception e) {
            XLog.e(TAG, e.toString());
            return null;
        }
    }

    public static boolean queryHasPermission(Context context, Uri uri) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(uri) && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    public static void initUsedSize(USBState state) {
        state.totalSpace = StorageHelper.getTotalSize(state.path);
        state.freeSpace = StorageHelper.getAvailableSize(state.path);
        state.usedSpace = state.totalSpace - state.freeSpace;
    }

    /**
     * Asks for tree access to the volume at path. Below Android Q the volume's own access prompt is
     * used; the result comes back to the activity under requestCode.
     */
    public static void requestPermission(Activity activity, String name, String path, int requestCode) {
        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && path != null) {
            StorageManager sm = (StorageManager) activity.getSystemService(Context.STORAGE_SERVICE);
            StorageVolume volume = sm.getStorageVolume(new File(path));
            if (volume != null) intent = volume.createAccessIntent(null);
        }
        if (intent == null) intent = openTreeIntent(activity, name);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the tree picker, at the root of the volume named name where the system allows it.
     */
    public static void requestPermission(Activity activity, String name, int requestCode) {
        activity.startActivityForResult(openTreeIntent(activity, name), requestCode);
    }

    private static Intent openTreeIntent(Context context, String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (StorageVolume volume : getUsbVolumes(context)) {
                if (name != null && name.equals(volume.getUuid())) {
                    return volume.createOpenDocumentTreeIntent();
                }
            }
        }
        return new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    }

    /**
     * Keeps the granted tree across restarts and gives it to the drive it belongs to.
     */
    public static void savePermission(Activity activity, Intent data) {
        if (data == null || data.getData() == null) return;
        Uri treeUri = data.getData();
        int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
        for (USBState state : usbList) {
            if (state.name != null && treeUri.toString().contains(state.name)) {
                state.rootUri = DocumentFile.fromTreeUri(activity, treeUri);
            }
        }
    }

    /**
     * Size of the phone's shared storage, in bytes.
     */
    public static long queryTotalExternal() {
        return StorageHelper.getTotalSize(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Free bytes of the phone's shared storage.
     */
    public static long queryAvailableExternal() {
        return StorageHelper.getAvailableSize(Environment.getExternalStorageDirectory().getPath());
    }
}
